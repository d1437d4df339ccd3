/*
 * Runs the login screen. It checks the input, builds a username from either an email or a phone
 * number prefixed with the chosen country's dialling code, and posts the credentials. On success
 * it stores the auth code and profile details and moves on. The country spinner fills page by
 * page: onViewCreated requests the first page, and each time the dropdown draws its last entry
 * another page is requested. pageIndex, totalPages and loadingCountries allow one request at a
 * time and stop requests once pageIndex exceeds the page count last reported. Login and country
 * replies both arrive in onResponse, and the spinner listener keeps selectedPhoneCode, which
 * updateCountrySelection reapplies as pages load.
 */
package myrunner.app.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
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
import myrunner.app.activity.ForgotActivity;
import myrunner.app.activity.MainActivity;
import myrunner.app.data.Country;
import myrunner.app.utils.AppConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {
    TextView forgotPassView;
    EditText emailField, passwordField;
    Button loginButton;
    CheckBox rememberCheck;
    Spinner countrySpinner;
    /**
     * Taken from the arguments; "seatScreen" makes a successful login just finish the activity.
     */
    String backState = "";
    ArrayList<Country> countries = new ArrayList<>();
    private TextView signUpView;
    private int totalPages = 1;
    private int pageIndex = 0;
    private ArrayAdapter<Country> adapter;
    private ArrayList<String> countryCodes = new ArrayList<>();
    private String selectedPhoneCode;
    /**
     * Set while a country page request is outstanding, so repeated dropdown redraws do not send
     * duplicates.
     */
    private boolean loadingCountries;

    private void initViews(View viewData) {
        // onViewCreated has already sent the first page request before this runs, so this value
        // only matters until the reply sets totalPages from the server.
        totalPages = 0;
        signUpView = viewData.findViewById(R.id.signUpTV);
        forgotPassView = viewData.findViewById(R.id.forgotPassTV);
        rememberCheck = viewData.findViewById(R.id.rememberEB);
        passwordField = viewData.findViewById(R.id.passwordET);
        emailField = viewData.findViewById(R.id.emailET);
        loginButton = viewData.findViewById(R.id.loginBT);
        countrySpinner = viewData.findViewById(R.id.codeSP);
        // mutate gives this field its own drawable state, so the grey tint does not spread to
        // other views sharing the background.
        emailField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity, R.color.Gray), PorterDuff.Mode.SRC_ATOP);
        passwordField.getBackground().mutate().setColorFilter(ContextCompat.getColor(activity, R.color.Gray), PorterDuff.Mode.SRC_ATOP);
        if (activity.session.getBoolean("isRememberMe")) {
            emailField.setText(activity.session.getString("Remember_email"));
            // only the login name is remembered; a password saved by an earlier version is cleared
            activity.session.putString("Remember_password", "");
            rememberCheck.setChecked(true);
        }
        // The adapter and the spinner must exist before updateCountrySelection and the country
        // reply use them.
        setupCountrySpinner();

        signUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignUp();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        forgotPassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForgotPassword();
            }
        });
        // The countries may still be empty here, in which case position 0 is selected and the
        // selection listener is installed.
        updateCountrySelection();
    }

    private void setupCountrySpinner() {
        adapter =
                new ArrayAdapter<Country>(activity, R.layout.spinner_item_, R.id.itemtextTV, countries) {
                    @Override
                    public View getDropDownView(final int position, View convertView,
                                                ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView mItemText = view.findViewById(R.id.itemtextTV);
                        RelativeLayout layout = view.findViewById(R.id.relative);
                        layout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        mItemText.setTextColor(Color.WHITE);
                        mItemText.setText(
                                countries.get(position).countryName + " (" + countries.get(position).phoneCode
                                        + ")");
                        // Reaching the last entry loads the next page of countries
                        if (position == countries.size() - 1) {
                            loadCountries();
                        }
                        return view;
                    }

                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView mItemText = view.findViewById(R.id.itemtextTV);
                        mItemText.setTextColor(Color.BLACK);
                        mItemText.setText("+" + countries.get(position).phoneCode);
                        return view;
                    }
                };
        countrySpinner.setAdapter(adapter);
    }

    private void loadCountries() {
        // Sends a request only when no other is pending and pageIndex has not passed the reported
        // page count.
        if (pageIndex <= totalPages && !loadingCountries) {
            loadingCountries = true;
            requestManager.sendRequest("api/country/index?page=" + pageIndex, null, this);
        }
    }

    /*
     * Start local helper methods
     */

    private void openForgotPassword() {
        startActivity(new Intent(activity, ForgotActivity.class));
    }

    private void login() {
        String emailOrPhone = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        if (emailOrPhone.isEmpty()) {
            showToast(getString(R.string.please_enter_phone_no_email));
        } else if (password.isEmpty()) {
            showToast(getString(R.string.please_enter_the_password));
        } else {
            String username;
            // An input containing "@" is sent as an email. Otherwise it is treated as a phone
            // number: code "263" and input "771234567" become "+263771234567".
            if (emailOrPhone.contains("@")) {
                username = emailOrPhone.trim();
            } else {
                username = ("+" + selectedPhoneCode + emailOrPhone);
            }
            if (rememberCheck.isChecked()) {
                // The raw input is remembered, not the prefixed username, and the password slot is
                // always blanked.
                activity.session.putString("Remember_email", emailOrPhone);
                activity.session.putString("Remember_password", "");
                activity.session.putBoolean("isRememberMe", true);
            } else {
                activity.session.putString("Remember_email", "");
                activity.session.putString("Remember_password", "");
                activity.session.putBoolean("isRememberMe", false);
            }
            RequestParams params = new RequestParams();
            params.a("LoginForm[username]", username.trim());
            params.a("LoginForm[password]", password.trim());
            // The device token and type are sent with the credentials.
            params.a("LoginForm[device_token]", activity.deviceToken);
            params.a("LoginForm[device_type]", AppConstants.DEVICE_TYPE);
            requestManager.sendRequest("api/user/login", params, this);
        }
    }

    private void openSignUp() {
        Bundle bundle = new Bundle();
        // Passes the countries loaded so far to the sign-up screen; Country is stored as a
        // Parcelable.
        bundle.putParcelableArrayList("codeDataList", countries);
        bundle.putString("backState", backState);
        SignUpFragment suf = new SignUpFragment();
        suf.setArguments(bundle);
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frameSignUp, suf)
                .addToBackStack(null)
                .commit();
    }

    /*
     * End local helper methods
     */

    @Override
    public void onResponse(String type, String action, boolean status, JSONObject response) {
        super.onResponse(type, action, status, response);
        if (type.equals("user") && action.equals("login")) {
            if (status) {
                showToast(getString(R.string.login_successfull));
                JSONObject detail;
                // The auth code is handed to requestManager for later requests, and the profile
                // fields from detail go into the session.
                requestManager.setAuthCode("" + response.optString("auth_code"));
                detail = response.optJSONObject("detail");
                String userId = detail.optString("id");
                String fullName = detail.optString("full_name");
                String email = detail.optString("email");
                String contact = detail.optString("full_contact_no");
                String profile_pic = detail.optString("image_file");
                activity.session.putString("user_profile", profile_pic);
                activity.session.putString("fullname", fullName);
                activity.session.putString("userid", userId);
                activity.session.putString("email", email);
                activity.session.putString("contact", contact);
                // From the seat screen, finishing returns to that caller; otherwise MainActivity
                // is started and login is closed.
                if (backState.equals("seatScreen")) {
                    activity.finish();
                } else {
                    startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                }
            } else {
                // On failure the auth code is cleared, along with the stored user id and name.
                requestManager.setAuthCode(null);
                activity.session.putString("userid", "");
                activity.session.putString("fullname", "");
                showToast("" + response.optString("error"));
            }
        } else if (type.equals("country") && action.equals("index")) {
            Country data;
            // Cleared before checking status, so a failed page request does not block later loads.
            loadingCountries = false;
            if (status) {
                try {
                    // The index advances before parsing, so a page that throws a JSONException is
                    // not requested again.
                    pageIndex++;
                    totalPages = response.getInt("totalPage");
                    JSONArray list = response.getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject json = list.getJSONObject(i);
                        // The Parcel only satisfies Country's constructor and is recycled at once.
                        // getString throws on a missing key, which ends the page but keeps the
                        // entries already added.
                        Parcel parcel = Parcel.obtain();
                        data = new Country(parcel);
                        parcel.recycle();
                        data.id = json.getString("id");
                        data.countryCode = json.getString("country_code");
                        data.countryName = json.getString("country_name");
                        data.phoneCode = json.getString("phone_code");
                        countries.add(data);
                    }
                    // Reapplies the selection so a new page does not reset the spinner.
                    updateCountrySelection();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showToast("" + response.optString("error"));
            }
        }
    }

    public void updateCountrySelection() {
        int pos = 0;
        // the default code until one is picked, then the picked one: a page that loads keeps the pick
        String code = selectedPhoneCode == null ? "263" : selectedPhoneCode;
        // Every country is scanned, so the last entry with a matching code wins the position.
        for (int i = 0; i < countries.size(); i++) {
            if (code.equalsIgnoreCase(countries.get(i).phoneCode)) {
                showInfoMessage("code_pos=" + i);
                pos = i;
            }
            countryCodes.add(countries.get(i).countryCode);
        }
        adapter.notifyDataSetChanged();
        countrySpinner.setSelection(pos);
        // The listener is installed again on each call. setSelection above lets it set
        // selectedPhoneCode to the restored entry's code.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPhoneCode = countries.get(position).phoneCode;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // backState decides where a successful login goes.
            backState = args.getString("backState");
        }
        // The first page request is sent before initViews runs. The reply uses the adapter and the
        // spinner that initViews sets up.
        loadCountries();
        initViews(view);
        activity.setupActionBar("Login", false);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
