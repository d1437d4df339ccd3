/*
 * Signs a bus operator in with either an email address or a phone number prefixed by a dialling
 * code picked from a spinner. onCreate requests the first page of countries from api/country/index
 * and builds the views. Each country reply in onResponse appends entries and reapplies the
 * preselected code, and drawing the dropdown's last row requests the next page. attemptLogin
 * checks the form, saves or clears the remembered login name and posts to api/user/operator-login.
 * A successful reply stores the user's details and bus id in the session and opens
 * OperatorMainActivity as a fresh task.
 */
package myrunner.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.toxsl.volley.toolbox.RequestParams;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.data.BusData;
import myrunner.app.data.Country;
import myrunner.app.utils.AppConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatorLoginActivity extends BaseActivity {
    /**
     * selectedPhoneCode stays null until the spinner reports a selection; updateCountrySelection
     * falls back to 263 while it is null, and attemptLogin prefixes it to phone-number logins.
     */
    String screenState = "", selectedPhoneCode;
    CheckBox rememberCheckBox;
    EditText emailEditText, passwordEditText;
    Spinner spinner;
    Button loginButton;
    TextView forgotPassView;
    private ArrayAdapter<Country> adapter;
    ArrayList<Country> countryArrayList = new ArrayList<>();
    /**
     * pageCount holds the server's totalPage once a country page arrives, and currentPage holds
     * the next page index to request; loadCountries only sends while currentPage <= pageCount, so
     * with totalPage 3 pages 0, 1, 2 and 3 are requested in turn.
     */
    private int pageCount = 1;
    private int currentPage = 0;
    private ArrayList<String> countryCodes = new ArrayList<>();
    /**
     * Set while a country request is in flight so that repeated redraws of the last dropdown row
     * don't send the same page twice; onResponse clears it whether or not the request succeeded.
     */
    private boolean loadingCountries;


    private void initViews() {
        // Resets the limit before any reply has set it; currentPage 0 still satisfies 0 <= 0, so
        // the first page can be requested.
        pageCount = 0;
        forgotPassView = (TextView) findViewById(R.id.forgotPassTV);
        passwordEditText = (EditText) findViewById(R.id.passwordET);
        spinner = (Spinner) findViewById(R.id.codeSP);
        rememberCheckBox = (CheckBox) findViewById(R.id.rememberEB);
        emailEditText = (EditText) findViewById(R.id.emailET);
        loginButton = (Button) findViewById(R.id.loginBT);

        forgotPassView.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // mutate() gives each field its own background drawable, so the gray tint does not spread
        // to other views that share the same drawable.
        emailEditText.getBackground().mutate().setColorFilter(ContextCompat.getColor(this, R.color.Gray), PorterDuff.Mode.SRC_ATOP);
        passwordEditText.getBackground().mutate().setColorFilter(ContextCompat.getColor(this, R.color.Gray), PorterDuff.Mode.SRC_ATOP);
        // Restores the remembered login name and ticks the checkbox, so attemptLogin keeps
        // remembering it unless the user unticks it.
        if (session.getBoolean("isRememberMe")) {
            emailEditText.setText(session.getString("Remember_email"));
            // only the login name is remembered; a password saved by an earlier version is cleared
            session.putString("Remember_password", "");
            rememberCheckBox.setChecked(true);
        }

        setupCountrySpinner();

    }


    private void setupCountrySpinner() {
        // The adapter reads countryArrayList directly, so onResponse appends to that list and
        // calls notifyDataSetChanged instead of building a new adapter.
        adapter = new ArrayAdapter<Country>(this, R.layout.spinner_item_, R.id.itemtextTV, countryArrayList) {


            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Dropdown rows reuse the collapsed-row layout through getView and then restyle it
                // with a primary-colored background, white text, and the country name followed by
                // its code in brackets.
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(R.id.itemtextTV);
                ((RelativeLayout) view.findViewById(R.id.relative)).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                textView.setTextColor(Color.WHITE);
                textView.setText(countryArrayList.get(position).countryName + " (" + countryArrayList.get(position).phoneCode + ")");
                // Reaching the last entry loads the next page of countries
                if (position == countryArrayList.size() - 1) {
                    loadCountries();
                }
                return view;
            }


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(R.id.itemtextTV);
                textView.setTextColor(Color.BLACK);
                // The closed spinner shows only the dialling code with a leading plus, so phone
                // code 27 is shown as +27.
                textView.setText("+" + countryArrayList.get(position).phoneCode);

                return view;
            }
        };


        spinner.setAdapter(adapter);
    }

    private void openForgotPassword() {
        startActivity(new Intent(this, ForgotActivity.class));
    }

    private void loadCountries() {


        // Skips the request when the last known page has already been fetched or another page is
        // still loading.
        if (currentPage <= pageCount && !loadingCountries) {
            loadingCountries = true;
            volleyHelper.sendRequest("api/country/index?page=" + currentPage, null, this);
        }


    }

    private void attemptLogin() {
        // Both fields are trimmed, so input made only of spaces counts as empty.
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        if (email.isEmpty()) {
            showToast(getString(R.string.enter_email_or_contact_no));
        } else if (email.contains("@") && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast(getString(R.string.plz_enetr_valid_email));
        } else if (password.isEmpty()) {
            showToast(getString(R.string.plz_enetr_password));
        } else {
            // Phone logins are sent in international form: with code 27 selected, the input
            // 821234567 becomes +27821234567.
            String userName = email.contains("@") ? email.trim() : "+" + selectedPhoneCode + email;

            // Only the typed login name is stored; both branches write the password slot as empty.
            if (rememberCheckBox.isChecked()) {
                session.putString("Remember_email", email);
                session.putString("Remember_password", "");
                session.putBoolean("isRememberMe", true);
            } else {
                session.putString("Remember_email", "");
                session.putString("Remember_password", "");
                session.putBoolean("isRememberMe", false);
            }

            RequestParams params = new RequestParams();
            params.a("LoginForm[username]", userName.trim());
            params.a("LoginForm[password]", password.trim());
            params.a("LoginForm[device_token]", deviceToken);
            params.a("LoginForm[device_type]", AppConstants.DEVICE_TYPE);
            volleyHelper.sendRequest("api/user/operator-login", params, this);
        }
    }


    @Override

    public void onResponse(String controllerName, String functionName, boolean isSuccessful, JSONObject jsonObject) {
        super.onResponse(controllerName, functionName, isSuccessful, jsonObject);

        if (controllerName.equals("country") && functionName.equals("index")) {
            loadingCountries = false;

            if (isSuccessful) {
                try {

                    // currentPage advances before parsing, so a page whose JSON fails part-way is
                    // not requested again and keeps the entries added before the failure.
                    currentPage++;
                    pageCount = jsonObject.getInt("totalPage");
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject countryJson = jsonArray.getJSONObject(i);

                        Country country = new Country(Parcel.obtain());
                        country.id = countryJson.getString("id");
                        country.countryCode = countryJson.getString("country_code");
                        country.countryName = countryJson.getString("country_name");
                        country.phoneCode = countryJson.getString("phone_code");
                        countryArrayList.add(country);
                    }

                    // Runs after every page and reapplies the preselection to the grown list.
                    updateCountrySelection();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showToast("" + jsonObject.optString("error"));
            }
        } else if (controllerName.equals("user") && functionName.equals("operator-login")) {

            if (isSuccessful) {
                showToast("login successful");
                // The returned auth code is handed to the request helper before the user data is
                // saved; a failed login sets it to null instead.
                volleyHelper.setAuthCode("" + jsonObject.optString("auth_code"));
                JSONObject jsonObject2 = jsonObject.optJSONObject("detail");
                String userId = jsonObject2.optString("id");
                int roleId = jsonObject2.optInt("role_id");
                String fullName = jsonObject2.optString("full_name");
                String email = jsonObject2.optString("email");
                String contact_no = jsonObject2.optString("contact_no");
                String image = jsonObject2.optString("image_file");
                session.putString("userid", userId);
                session.putInt("role_id", roleId);
                session.putString("fullname", fullName);
                session.putString("email", email);
                session.putString("contact", contact_no);
                session.putString("user_profile", image);
                // Only busData.id leaves this method: it is saved under operatorBusIdKey and
                // passed as the bus_id extra, while the other fields are filled but not stored.
                BusData busData=new BusData(Parcel.obtain());
                busData.id = jsonObject2.optInt("bus_id");
                busData.fromCityId= jsonObject2.optInt("from_city_id");
                busData.toCityId= jsonObject2.optInt("to_city_id");
                busData.fromCity= jsonObject2.optString("from_city");
                busData.toCity= jsonObject2.optString("to_city");
                busData.title= jsonObject2.optString("title");
                // An empty fare string gives 0; otherwise optInt parses it, and a non-numeric
                // value also yields 0.
                busData.fare= jsonObject2.optString("fare").isEmpty()?0: jsonObject2.optInt("fare");
                busData.busType= jsonObject2.optString("bus_type");
                busData.estimatedTime= jsonObject2.optString("estimated_time");
                busData.startTime= jsonObject2.optString("start_time");
                busData.endTime= jsonObject2.optString("endTime");

                session.putString(AppConstants.operatorBusIdKey,""+ busData.id);
                Intent intent = new Intent(getApplicationContext(), OperatorMainActivity.class);
                intent.putExtra("bus_id", "" + busData.id);
                // CLEAR_TASK together with NEW_TASK removes this login screen from the task, so
                // Back on the operator screen cannot return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                // A failed login drops any stored auth code and blanks the user id and name, so no
                // earlier user's identity stays in the session.
                volleyHelper.setAuthCode(null);
                session.putString("userid", "");
                session.putString("fullname", "");

                showToast("" + jsonObject.optString("error"));
            }
        }

    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.forgotPassTV:
                openForgotPassword();
                break;
            case R.id.loginBT:
                attemptLogin();
                break;


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_login);
        setupActionBar(getString(R.string.opertor_login), false);

        loadCountries();
        initViews();
        Intent intent = getIntent();
        if (intent.hasExtra("screenState")) {
            screenState = intent.getExtras().getString("screenState");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);




    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar Up arrow behaves like the Back key.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    public void updateCountrySelection() {

        int pos = 0;
        // the default code until one is picked, then the picked one: a page that loads keeps the pick
        String code = selectedPhoneCode == null ? "263" : selectedPhoneCode;
        // The loop continues after a match, so if several countries share the code the last one is
        // preselected; with no match, position 0 is chosen.
        for (int i = 0; i < countryArrayList.size(); i++) {
            // Preselect the entry with that phone code
            if (code.equalsIgnoreCase(countryArrayList.get(i).phoneCode)) {
                pos = i;
            }

            countryCodes.add(countryArrayList.get(i).countryCode);
        }
        adapter.notifyDataSetChanged();

        spinner.setSelection(pos);
        // The listener is replaced on every call and records the chosen code, which attemptLogin
        // later reads.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                selectedPhoneCode = countryArrayList.get(i).phoneCode;

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
}
