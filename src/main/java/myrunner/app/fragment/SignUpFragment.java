/*
 * Runs the sign-up screen: it gathers the user's details, checks them in a fixed order and posts
 * them to the sign-up endpoint, and it fills two phone-code spinners from a paged country list.
 * onViewCreated reads the caller's arguments, sends the first country request and then calls
 * bindViews. bindViews wires the views, builds one adapter over the countries list that both
 * spinners share, and applies the default selection. Every server reply comes back through
 * onResponse, which branches on module and action. A successful sign-up or verify stores the
 * user's details in the activity session and closes the activity.
 */
package myrunner.app.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.toxsl.volley.toolbox.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;

import myrunner.app.R;
import myrunner.app.activity.MainActivity;
import myrunner.app.data.Country;
import myrunner.app.utils.AppConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment extends BaseFragment {

    TextView genderText, dateOfBirthText;
    private Button doneButton;
    EditText passwordField, emailField, phoneField, emailConfirmField, phoneConfirmField, nameField, confirmPasswordField,passportField,identificationField;
    EditText addressField, stateField, emergencyPhoneField;
    RadioButton maleButton, femaleButton;
    private boolean loaded;
    Spinner countryCodeSpinner,confirmCodeSpinner;
    ArrayList<Country> countries = new ArrayList<>();
    private ArrayAdapter<Country> countryAdapter;
    /**
     * Id of the country last picked in either spinner; both listeners write this one field, so the
     * two spinners share one value and the later pick wins.
     */
    String selectedCountryId;
    RadioGroup genderGroup;
    /**
     * Set from the "backState" argument; the value "seatScreen" makes a successful sign-up only
     * finish the activity instead of also opening MainActivity.
     */
    String previousScreen;
    // 3 means no gender chosen yet
    int gender = 3;
    private ArrayList<String> countryCodes = new ArrayList<>();
    /**
     * Paging state for the country list: currentPage is the next page to request, totalPages is
     * replaced by each reply's totalPage, and loadingCountries stops a second request from
     * starting while one is pending.
     */
    private int totalPages = 1;
    private int currentPage = 0;
    private boolean loadingCountries;
    /**
     * Captured when the fragment is created; it seeds the date picker and is the latest instant
     * accepted as a date of birth.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Resets totalPages to 0 and loaded to false before looking up the views; it runs after
     * loadCountries in onViewCreated, so the first request has already gone out under the initial
     * totalPages of 1.
     */
    private void bindViews(View view)
    {
        totalPages=0;
        loaded=false;
        maleButton = (RadioButton) view.findViewById(R.id.maleRB);
        femaleButton=(RadioButton)view.findViewById(R.id.femaleRB);
        genderText=(TextView)view.findViewById(R.id.genderTV);
        dateOfBirthText=(TextView)view.findViewById(R.id.DateOfBirthTV);
        doneButton=(Button)view.findViewById(R.id.doneBT);
        passwordField = (EditText) view.findViewById(R.id.passwordET);
        emailField=(EditText)view.findViewById(R.id.emailET);
        emailConfirmField=(EditText)view.findViewById(R.id.emailConfirmET);
        phoneField=(EditText)view.findViewById(R.id.phoneET);
        phoneConfirmField=(EditText)view.findViewById(R.id.phoneConfirmET);
        nameField=(EditText)view.findViewById(R.id.nameET);
        confirmPasswordField=(EditText)view.findViewById(R.id.confirm_passwordET);
        addressField=(EditText)view.findViewById(R.id.addressET);
        stateField=(EditText)view.findViewById(R.id.stateET);
        emergencyPhoneField=(EditText)view.findViewById(R.id.EmgContactphoneET);
        countryCodeSpinner=(Spinner)view.findViewById(R.id.codeSP);
        confirmCodeSpinner=(Spinner)view.findViewById(R.id.confirmCodeSP);
        genderGroup =(RadioGroup)view.findViewById(R.id.genderRG);
        passportField=(EditText)view.findViewById(R.id.PassportNoET);
        identificationField= (EditText)view.findViewById(R.id.identificationET);
        // Each background is mutated before tinting, so the gray filter changes only that field's
        // drawable and not a drawable state shared with other views using the same resource.
        passwordField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity,R.color.Gray),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        emailField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity,R.color.Gray),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        emailConfirmField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity,R.color.Gray),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        phoneField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity,R.color.Gray),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        phoneConfirmField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity,R.color.Gray),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        nameField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity,R.color.Gray),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        confirmPasswordField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity,R.color.Gray),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        addressField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity,R.color.Gray),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        emergencyPhoneField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity,R.color.Gray),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        passwordField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity,R.color.Gray),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        stateField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity,R.color.Gray),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        passportField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity,R.color.Gray),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        identificationField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity, R.color.Gray),
                android.graphics.PorterDuff.Mode.SRC_ATOP);


        // The adapter must exist before updateCountryViews runs at the end of this method, because
        // that call notifies the adapter and sets the spinner selections.
        setupCountrySpinners();
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSignUp();
            }
        });
        dateOfBirthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();

            }
        });
        // gender stays 3 until a button is checked; male maps to 0 and female to 1, and that
        // number is what submitSignUp sends as gender_id.
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.maleRB) {

                    gender = 0;

                } else if (checkedId == R.id.femaleRB) {

                    gender  = 1;
                }

            }
        });
        // Applies the default selection over whatever countries are already loaded, which may be
        // none at this point.
        updateCountryViews();
    }

    /**
     * Both spinners share one adapter over the countries list, so each page appended in onResponse
     * shows in both after notifyDataSetChanged.
     */
    private void setupCountrySpinners() {
        countryAdapter = new ArrayAdapter<Country>(activity , R.layout.spinner_item_ ,R.id.itemtextTV, countries) {
            // Drop-down rows reuse the closed-row layout from getView, recolored as white text on
            // the primary color, and show name plus phone code, e.g. a country with phone code 263
            // reads "Name (263)".
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {   final View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(R.id.itemtextTV);
                final RelativeLayout relative = (RelativeLayout) view.findViewById(R.id.relative);
                relative.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                textView.setTextColor(Color.WHITE);
                textView.setText(countries.get(position).countryName + " (" + countries.get(position).phoneCode + ")");

                // reaching the last entry loads the next page of countries
                if (position == countries.size() - 1) {
                    // loadCountries ignores the call while a request is pending or once
                    // currentPage passes totalPages, so binding the last row again does not send a
                    // duplicate request.
                    loadCountries();
                }
                return view;
            }
            // The closed spinner shows only the dialing code with a plus sign, e.g. "+263".
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(R.id.itemtextTV);
                textView.setTextColor(Color.BLACK);
                textView.setText("+" + countries.get(position).phoneCode);
                return view;
            }
        };
        countryCodeSpinner.setAdapter(countryAdapter);
        confirmCodeSpinner.setAdapter(countryAdapter);
    }

    private void loadCountries() {
            // Pages are requested while currentPage <= totalPages, one at a time. currentPage goes up
            // only when a country response succeeds, so a failed page is asked for again on the next trigger.
            if (currentPage <= totalPages && !loadingCountries) {
                loadingCountries = true;
                // Example: a first reply with totalPage 2 sets currentPage to 1, so reaching the
                // last row asks for page 1, then page 2; after that reply currentPage is 3 and no
                // more requests go out.
                requestManager.sendRequest( "api/country/index?page=" + currentPage, null, this);

            }
        }

    /**
     * Checks run in a fixed order, and only the first failure is shown as a toast; the request is
     * sent only when every check passes. Phone and email are each optional as long as one is
     * given, and each one that is given must equal its confirmation, ignoring case.
     */
    private void submitSignUp() {
        String name = nameField.getText().toString().trim();
        String contact = phoneField.getText().toString().trim();
        String confirmContact = phoneConfirmField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String confirmEmail = emailConfirmField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        String confirmPassword = confirmPasswordField.getText().toString().trim();
        String emergencyPhone = emergencyPhoneField.getText().toString().trim();
        String dob = dateOfBirthText.getText().toString().trim();
        String address = addressField.getText().toString().trim();
        String state = stateField.getText().toString().trim();
        String passport = passportField.getText().toString().trim();
        String identification = identificationField.getText().toString().trim();
        if (name.isEmpty()) {
            showToast(getString(R.string.please_enter_the_name));
        } else if (contact.isEmpty() && email.isEmpty()) {
            showToast(getString(R.string.please_enter_phone_no_email));
        }else if (!contact.isEmpty()&& contact.trim().length() < 7) {
            showToast("Contact Number should be of minimum 7 digits");
        }
        else if (confirmContact.isEmpty() && confirmEmail.isEmpty()) {
            // Passes if either confirmation is filled, even one that doesn't pair with the given
            // contact; e.g. a phone with only the email confirmed then fails the phone match check
            // below.
            showToast(getString(R.string.please_confirm_the_phone_no));
        }else if (!contact.isEmpty() && (!contact.equalsIgnoreCase(confirmContact))) {
            showToast(getString(R.string.phone_dont_match));
        }else if (!email.isEmpty() && (!email.equalsIgnoreCase(confirmEmail))) {
            showToast(getString(R.string.email_dont_match));
        } else if (passport.isEmpty() && identification.isEmpty()) {
            showToast(getString(R.string.please_enter_passport_or_identification));
        }  else if (password.isEmpty()) {
            showToast(getString(R.string.please_enter_the_password));
        }  else if (confirmPassword.isEmpty()) {
            showToast(getString(R.string.please_enter_the_confirm_password));
        } else if (emergencyPhone.isEmpty()) {
            showToast(getString(R.string.please_enter_the_emergency_phone_no));
        }
        else if (gender == 3) {
        showToast(getString(R.string.please_select_the_gender));
        } else if (dob.isEmpty()) {
            showToast(getString(R.string.please_select_the_date_of_birth));
        }  else if (state.isEmpty()) {
            showToast(getString(R.string.Please_enter_the_state));
        } else
            {
            // Address is sent without any check and may be empty, as may one of contact or email.
            RequestParams params = new RequestParams();
            params.a("User[full_name]", name);
            params.a("User[contact_no]", contact);
            params.a("User[email]", email);
            params.a("User[password]", password);
            params.a("User[confirm_password]", confirmPassword);
            params.a("User[emergency_no]", emergencyPhone);
            params.a("User[dob]", dob);
            params.a("User[address]", address);
            params.a("User[passport_no]", passport);
            params.a("User[identification_no]", identification);
            // It is null if no spinner selection has fired yet.
            params.a("User[code]", selectedCountryId);
            params.a("User[state]", state);
            // gender is 0 or 1 here, since the value 3 was rejected above.
            params.a("User[gender_id]", gender);
            params.a("LoginForm[device_token] ", activity.deviceToken);
            params.a("LoginForm[device_type]", AppConstants.DEVICE_TYPE);
            // The user/signup branch of onResponse reads the auth code and user details from a
            // successful reply.
            requestManager.sendRequest("api/user/signup", params, this);
        }

    }
    /**
     * c takes the day from the picker but the time of day from the moment of picking, so the check
     * compares full instants; a date later than calendar's instant is refused with a toast and
     * leaves the text unchanged.
     */
    private void showDatePicker()
    {
        final DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                c.set(year, month, dayOfMonth);
                if ((calendar.getTime()).before(c.getTime())) {
                    showToast(getString(R.string.enter_valid_date));
                } else {
                    // This text is what submitSignUp sends as dob, so the server receives the date
                    // as dd-MM-yyyy.
                    dateOfBirthText.setText(activity.formatDate(c.getTime(), "dd-MM-yyyy"));
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();

    }
    /**
     * The base class sees every reply first; this override then picks a branch by module and
     * action and ignores any other pair.
     */
    @Override
    public void onResponse(String module, String action, boolean success, JSONObject response) {
        super.onResponse(module, action, success, response);
        if(module.equals("user") && action.equals("signup")) {
            if(success)
            {
                // Stores the returned auth code on requestManager; the user's id, name, email,
                // full contact number and profile image then go into the activity session.
                requestManager.setAuthCode(""+response.optString("auth_code"));
                final JSONObject details = response.optJSONObject("detail");
                String id = details.optString("id");
                String fullname = details.optString("full_name");
                String email = details.optString("email");
                String contact = details.optString("full_contact_no");
                String profileImage = details.optString("image_file");
                activity.session.putString("user_profile",profileImage);
                activity.session.putString("fullname",fullname);
                activity.session.putString("userid",id);
                activity.session.putString("fullname",fullname);
                activity.session.putString("email",email);
                activity.session.putString("contact",contact);
                showToast(getString(R.string.signup_success));
                // Opened from the seat screen, a successful sign-up only finishes the activity;
                // otherwise MainActivity is started before this activity closes.
                if ("seatScreen".equals(previousScreen))
                {
                    activity.finish();
                }
                else
                {
                    startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                }
            }
            else
            {
                // Failed replies show the server's error text, or an empty toast if there is none.
                showToast(""+response.optString("error"));
            }

        }
        else if(module.equals("user") && action.equals("verify")) {
            // Verify shows the server's message, stores the same auth code and session fields as
            // sign-up, but always opens MainActivity.
            if(success)
            {
                showToast("" + response.optString("message"));
                requestManager.setAuthCode("" + response.optString("auth_code"));
                final JSONObject details = response.optJSONObject("detail");
                String id = details.optString("id");
                String fullname = details.optString("full_name");
                String email = details.optString("email");
                String contact = details.optString("full_contact_no");
                String profileImage = details.optString("image_file");
                activity.session.putString("user_profile", profileImage);
                activity.session.putString("fullname", fullname);
                activity.session.putString("userid", id);
                activity.session.putString("fullname", fullname);
                activity.session.putString("email", email);
                activity.session.putString("contact", contact);
                startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            }
            else
            {
                showToast(""+response.optString("error"));
            }

        }
        else if(module.equals("country") && action.equals("index")) {
            // Cleared for success and failure alike; left set, it would block every later country
            // request.
            loadingCountries = false;
            if(success)
            {
                try {
                    // currentPage advances before parsing; if a JSONException stops the loop, the
                    // countries added so far stay in the list.
                    currentPage++;
                    totalPages = response.getInt("totalPage");
                    JSONArray jsonArray = response.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Each Country is built from a freshly obtained empty Parcel that is
                        // recycled right away; its fields are then set from the JSON entry.
                        Parcel parcel = Parcel.obtain();
                        Country country = new Country(parcel);
                        parcel.recycle();
                        country.id = jsonObject.getString("id");
                        country.countryCode = jsonObject.getString("country_code");
                        country.countryName = jsonObject.getString("country_name");
                        country.phoneCode = jsonObject.getString("phone_code");
                        countries.add(country);
                    }
                    // Appends to countryCodes; the default selection is applied only until a code is chosen.
                    updateCountryViews();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();

                }

            }
            else
            {
                // A failed page leaves currentPage unchanged, so the same page is asked for next
                // time.
                showToast(""+response.optString("error"));
            }

        }
    }
        /**
         * Selects the last country whose phone code is "263", or index 0 if none matches, while no
         * code is chosen yet; pages only append, so a chosen code keeps its place.
         * countryCodes is appended to on each call and never cleared, so it collects duplicates.
         */
        public void updateCountryViews() {
            int defaultCountryIndex = 0;
            for (int i = 0; i < countries.size(); i++) {
                if("263".equalsIgnoreCase(countries.get(i).phoneCode)){
                    defaultCountryIndex = i;
                }
                countryCodes.add(countries.get(i).countryCode);
            }
            // Must run after setupCountrySpinners, since it notifies countryAdapter and sets the
            // selection on both spinners.
            countryAdapter.notifyDataSetChanged();
            if (selectedCountryId == null) {
                countryCodeSpinner.setSelection(defaultCountryIndex);
                confirmCodeSpinner.setSelection(defaultCountryIndex);
            }
            // Listeners are set again on each call, each replacing the previous one; a pick in
            // either spinner overwrites selectedCountryId.
            countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedCountryId = countries.get(position).id;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            confirmCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedCountryId = countries.get(position).id;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_up, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Arguments are optional; without them previousScreen stays null, and a successful sign-up
     * opens MainActivity.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            previousScreen = bundle.getString("backState");
        }
        loadCountries();
        activity.setupActionBar("SignUp", false);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        bindViews(view);
    }


}
