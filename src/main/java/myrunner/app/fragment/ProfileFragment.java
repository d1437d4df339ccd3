/*
 * Loads the user's profile into a form, lets the user edit it, and sends the changes back.
 * onCreateView shows a blocking progress dialog and requests the profile; onViewCreated binds the
 * views and disables them. Every server reply comes through onResponse, which fills the form, then
 * pages through the country list to select the spinner entry matching the user's phone code and
 * close the dialog. In that paging, loadCountryPage and the country branch of onResponse call each
 * other. The options menu switches between view and edit mode, and the update item validates the
 * form and posts it with any image picked through ImagePicker.
 */
package myrunner.app.fragment;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.toxsl.imageview.CircularImageView;
import com.toxsl.volley.toolbox.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;
import myrunner.app.data.Country;
import myrunner.app.utils.image.ImagePickerCallback;
import myrunner.app.utils.image.ImagePicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ProfileFragment is used to display and edit the information of the user
 */

public class ProfileFragment extends
        BaseFragment implements BaseActivity.PermissionCallback, ImagePickerCallback {
    private View rootView;
    private EditText nameEdit, phoneEdit, emergencyPhoneEdit, stateEdit, addressEdit;
    private TextView genderText, dobText;
    TextView progressMessage;
    CircularImageView userImage;
    private View genderView, dobView;
    RadioGroup genderGroup;
    private Dialog progressDialog;
    private MenuItem editMenuItem, updateMenuItem;
    /**
     * editMode decides which menu item onCreateOptionsMenu shows; loadingCountries keeps
     * loadCountryPage from sending a second country request while one is still outstanding.
     */
    private boolean editMode, initialized, loadingCountries;
    /**
     * Set by onImageSelected and sent with the update; it stays null until an image is picked.
     */
    File imageFile;
    private Spinner codeSpinner;
    ArrayList<Country> countries = new ArrayList<>();
    private ArrayAdapter<Country> countryAdapter;
    private Calendar maxDate = Calendar.getInstance();
    /**
     * Only read to choose the day the date picker opens on; nothing here changes it, so the picker
     * starts at the moment the fragment was created.
     */
    private Calendar dobCalendar = Calendar.getInstance();
    /**
     * Id of the country selected in the spinner, sent as User[code]; it stays null until the
     * spinner reports a selection.
     */
    private String countryId;
    /**
     * genderId 2 means no gender chosen and makes submitProfile refuse to send; the radio listener
     * sets 0 or 1.
     */
    private int defaultCountryIndex, genderId = 2, totalPages = 1, currentPage = 0;
    private ArrayList<String> isoCodes = new ArrayList<>();
    private String userPhoneCode;

    /**
     * A rebuilt menu takes its visible item from editMode, so a menu created while editing still
     * shows the update item instead of the edit item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pass_profile, menu);
        editMenuItem = menu.findItem(R.id.edit_profile);
        updateMenuItem = menu.findItem(R.id.update);
        if (editMode) {
            editMenuItem.setVisible(false);
            updateMenuItem.setVisible(true);
        } else {
            editMenuItem.setVisible(true);
            updateMenuItem.setVisible(false);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        bindViews();
        // Fields start read-only; only the edit menu item makes them editable.
        setFieldsEnabled(false);
    }

    /**
     * Writes the chosen day to dobText as year-month-day without zero padding, turning the
     * zero-based month into a calendar month: picking 5 March 2001 gives newMonth 2 and the text
     * "2001-3-5". A day after the present moment is refused with a toast. Today passes, because
     * cal takes its time of day from an earlier getInstance call than the fresh maxDate.
     */
    private void showDatePicker(final TextView dobText) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(), R.style.datepicker,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int newYear,
                                          int newMonth, int newDay) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, newYear);
                        cal.set(Calendar.MONTH, newMonth);
                        cal.set(Calendar.DAY_OF_MONTH, newDay);
                        maxDate = Calendar.getInstance();
                        if (cal.after(maxDate)) {
                            showToast("Invalid date of birth");
                        } else {
                            dobText.setText(newYear + "-" + (newMonth + 1) + "-"
                                    + newDay);
                        }
                    }
                }, dobCalendar.get(Calendar.YEAR), dobCalendar.get(Calendar.MONTH),
                dobCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Besides the enabled state, edit mode shows the gender and date views, gives genderText and
     * dobText this fragment as click listener and makes each gender radio button clickable.
     */
    private void setFieldsEnabled(boolean enabled) {
        nameEdit.setEnabled(enabled);
        phoneEdit.setEnabled(enabled);
        userImage.setEnabled(enabled);
        codeSpinner.setEnabled(enabled);
        emergencyPhoneEdit.setEnabled(enabled);
        genderText.setEnabled(enabled);
        stateEdit.setEnabled(enabled);
        dobText.setEnabled(enabled);
        addressEdit.setEnabled(enabled);
        genderView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        dobView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        genderText.setOnClickListener(enabled ? this : null);
        dobText.setOnClickListener(enabled ? this : null);
        for (int i = 0; i < genderGroup.getChildCount(); i++) {
            genderGroup.getChildAt(i).setClickable(enabled);
        }
    }

    /**
     * Each call first asks loadCountryPage for the next page, then searches only the countries
     * loaded so far; on a match it selects that entry and hides the dialog. phoneCode must be
     * non-null once countries has entries, since equals is called on it.
     */
    private void selectCountryByPhoneCode(String phoneCode) {
        loadCountryPage();
        for (int i = 0; i < countries.size(); i++) {
            if (phoneCode.equals(countries.get(i).phoneCode)) {
                codeSpinner.setSelection(i);
                hideProgressDialog();
                break;
            }
        }
    }

    /**
     * With currentPage 0 and totalPages 0 after bindViews, page 0 is sent. If its reply gives
     * totalPage 2, pages 1 and 2 follow, and when currentPage reaches 3 the else branch hides the
     * dialog.
     */
    private void loadCountryPage() {
        if (currentPage <= totalPages && !loadingCountries) {
            loadingCountries = true;
            requestManager.sendRequest("api/country/index?page=" + currentPage, null
                    , this);
        } else if (currentPage > totalPages) {
            // no page is left to load, so the wait for the user's code ends
            hideProgressDialog();
        }
    }

    private void loadUserProfile() {
        requestManager.sendRequest("api/user/view", null, this);
    }

    @Override
    public void onResponse(String requestKey, String action, boolean success, JSONObject response) {
        // User replies are matched ignoring case, country replies exactly.
        super.onResponse(requestKey, action, success, response);
        if (requestKey.equalsIgnoreCase("user") &&
                action.equalsIgnoreCase("view")) {
            if (success) {
                // optString yields an empty string for any missing key, so absent fields leave the
                // form empty rather than failing.
                JSONObject detailObject = response.optJSONObject("detail");
                nameEdit.setText(detailObject.optString("full_name"));
                phoneEdit.setText(detailObject.optString("contact_no"));
                emergencyPhoneEdit.setText(detailObject.optString("emergency_no"));
                dobText.setText(detailObject.optString("dob"));
                addressEdit.setText(detailObject.optString("address"));
                stateEdit.setText(detailObject.optString("state"));
                String genderName = detailObject.optString("gender_id");
                userPhoneCode = detailObject.optString("code");
                String imageFileUrl = detailObject.optString("image_file");
                // The image URL is stored in the session even when empty; Picasso runs only for a
                // non-empty URL and shows the placeholder while it loads.
                activity.session.putString("user_profile", imageFileUrl);
                if (!imageFileUrl.isEmpty()) {
                    Picasso.with(activity)
                            .load(imageFileUrl)
                            .placeholder(R.drawable.user_placeholder)
                            .into(userImage);
                }
                // Any gender value other than "Male" checks the female button; checking a button
                // fires the listener from bindViews, which sets genderId, so a loaded profile
                // passes validation.
                if (genderName.equals("Male")) {
                    genderGroup.check(R.id.maleRB);
                } else {
                    genderGroup.check(R.id.femaleRB);
                }
                // userPhoneCode is kept so that each later country reply can retry the match with
                // it.
                selectCountryByPhoneCode(userPhoneCode);
            } else {
                // Without a profile no country paging starts, so the dialog is closed here.
                hideProgressDialog();
                showToast("" + response.optString("error"));
            }
        } else if (requestKey.equalsIgnoreCase("user") &&
                action.equalsIgnoreCase("update")) {
            // A successful update leaves edit mode: the menu and fields go back to read-only, and
            // the session entries are refreshed from the reply's detail object.
            if (success) {
                editMenuItem.setVisible(true);
                updateMenuItem.setVisible(false);
                setFieldsEnabled(false);
                JSONObject detailObject = response.optJSONObject("detail");
                String userid = detailObject.optString("id");
                String name = detailObject.optString("full_name");
                String email = detailObject.optString("email");
                String phone = detailObject.optString("full_contact_no");
                String userImage = detailObject.optString("image_file");
                activity.session.putString("user_profile", userImage);
                activity.session.putString("fullname", name);
                activity.session.putString("userid", userid);
                activity.session.putString("email", email);
                activity.session.putString("contact", phone);
                showToast("" + response.optString("message"));
            } else {
                showToast("" + response.optString("error"));
            }
        } else if (requestKey.equals("country") && action.equals("index")) {
            // Cleared before success is checked, so a failed reply does not block later page
            // requests.
            loadingCountries = false;
            if (success) {
                try {
                    // The counter advances before parsing, so a page whose list fails to parse is
                    // not requested again.
                    currentPage++;
                    totalPages = response.getInt("totalPage");
                    JSONArray jsonArray = response.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // Each Country is built from a freshly obtained Parcel that is recycled
                        // right away; its fields are then set from the JSON entry.
                        Parcel parcel = Parcel.obtain();
                        Country country = new Country(parcel);
                        parcel.recycle();
                        country.id = object.getString("id");
                        country.countryCode = object.getString("country_code");
                        country.countryName = object.getString("country_name");
                        country.phoneCode = object.getString("phone_code");
                        countries.add(country);
                    }
                    populateCountries();
                    // Retrying the match also goes through loadCountryPage, which is what requests
                    // the following page.
                    selectCountryByPhoneCode(userPhoneCode);

                } catch (JSONException e) {
                    // Entries read before the JSON error stay in countries, and no next page is
                    // requested from here.
                    e.printStackTrace();
                    hideProgressDialog();
                }
            } else {
                hideProgressDialog();
                showToast("" + response.optString("error"));
            }
        }
    }

    private void bindViews() {
        // totalPages starts at 0 here, so the first country request asks for page 0 and the real
        // count comes from its reply.
        totalPages = 0;
        initialized = false;
        nameEdit = (EditText) rootView.findViewById(R.id.nameET);
        phoneEdit = (EditText) rootView.findViewById(R.id.phoneET);
        emergencyPhoneEdit = (EditText) rootView.findViewById(R.id.emerPhoneET);
        genderText = (TextView) rootView.findViewById(R.id.genderTV);
        dobText = (TextView) rootView.findViewById(R.id.dobTV);
        addressEdit = (EditText) rootView.findViewById(R.id.addressET);
        stateEdit = (EditText) rootView.findViewById(R.id.stateET);
        genderView = rootView.findViewById(R.id.genderV);
        dobView = rootView.findViewById(R.id.dobV);
        userImage = (CircularImageView) rootView.findViewById(R.id.userImageCV);
        genderGroup = (RadioGroup) rootView.findViewById(R.id.genderRG);
        codeSpinner = (Spinner) rootView.findViewById(R.id.codeSP);
        setupCountrySpinner();
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when checkAndRequestPermissions returns true for storage
                // writing and the camera; onPermissionGranted is empty, so nothing opens by itself
                // after a grant.
                if (activity.checkAndRequestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        201, ProfileFragment.this)) {
                    new ImagePicker(getActivity(), ProfileFragment.this, 111).show();
                }
            }
        });

        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Only the two buttons map to genderId; any other id leaves it unchanged.
                if (id == R.id.maleRB) {
                    genderId = 0;
                } else if (id == R.id.femaleRB) {
                    genderId = 1;
                }
            }
        });
    }

    private void setupCountrySpinner() {
        // The adapter is given countries itself, so entries appended by the country replies appear
        // after notifyDataSetChanged.
        countryAdapter = new ArrayAdapter<Country>(activity, R.layout.spinner_item_,
                R.id.itemtextTV, countries) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The drop-down row reuses the closed-view layout from super.getView and restyles
                // it with the primary colour and white text showing the country name and code.
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(R.id.itemtextTV);
                RelativeLayout relative = (RelativeLayout) v.findViewById(R.id.relative);
                relative.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                tv.setTextColor(Color.WHITE);
                tv.setText(countries.get(position).countryName + " (" + countries.get(position).phoneCode + ")");

                // Reaching the last entry requests the next page of countries
                if (position == (countries.size() - 1)) {
                    loadCountryPage();
                }
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(R.id.itemtextTV);
                tv.setTextColor(Color.BLACK);
                // The closed spinner shows only the code, for example "+44" for phoneCode "44".
                tv.setText("+" + countries.get(position).phoneCode);
                return v;
            }
        };
        codeSpinner.setAdapter(countryAdapter);
        // While countries is still empty, this only registers the selection listener.
        populateCountries();
    }

    @Override
    public void onPermissionGranted(int requestCode) {

    }

    @Override
    public void onPermissionDenied(int requestCode) {

    }

    @Override
    public void onImageSelected(String imagePath, int requestCode) {
        // Keeps the picked file for submitProfile and previews it at 200 by 200, ignoring the
        // aspect ratio. If decodeFile cannot read the file it returns null, createScaledBitmap
        // then throws, and the catch leaves the old picture shown while imageFile already points
        // to the new path.
        try {
            imageFile = new File(imagePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap scaledImage = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options), 200, 200, true);
            userImage.setImageBitmap(scaledImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageCancelled() {

    }

    @Override
    public void onClick(View v) {
        // setFieldsEnabled attaches this listener only in edit mode, so the date picker cannot
        // open while the form is read-only.
        switch (v.getId()) {
            case R.id.dobTV:
                showDatePicker(dobText);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.edit_profile:
                // Edit mode only unlocks the form; nothing is sent until the update item is
                // chosen.
                editMode = true;
                editMenuItem.setVisible(false);
                updateMenuItem.setVisible(true);
                setFieldsEnabled(true);
                break;
            case R.id.update:
                // editMode is cleared before validation; the menu items and fields switch back
                // only when the update reply succeeds.
                editMode = false;
                submitProfile();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Checks the fields in this order and stops at the first failure with a toast: name, phone,
     * emergency number, date of birth, gender and state. The address may be empty. Gender and
     * country are sent as genderId and countryId, as last set by their listeners.
     */
    private void submitProfile() {
        String name = nameEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String emergencyNo = emergencyPhoneEdit.getText().toString().trim();
        String dob = dobText.getText().toString().trim();
        String address = addressEdit.getText().toString().trim();
        String state = stateEdit.getText().toString().trim();
        if (name.isEmpty()) {
            showToast(getString(R.string.please_enter_the_name));
        } else if (phone.isEmpty()) {
            showToast(getString(R.string.please_enter_the_phone_no));
        } else if (emergencyNo.isEmpty()) {
            showToast(getString(R.string.please_enter_the_emergency_phone_no));
        } else if (dob.isEmpty()) {
            showToast(getString(R.string.please_select_the_date_of_birth));
        } else if (genderId == 2) {
            showToast(getString(R.string.please_select_the_gender));
        } else if (state.isEmpty()) {
            showToast(getString(R.string.Please_enter_the_state));
        } else {
            RequestParams params = new RequestParams();
            params.a("User[full_name]", name);
            params.a("User[contact_no]", phone);
            params.a("User[emergency_no]", emergencyNo);
            params.a("User[dob]", dob);
            params.a("User[address]", address);
            params.a("User[gender_id]", genderId);
            params.a("User[code]", countryId);
            params.a("User[state]", state);
            try {
                // A FileNotFoundException for the image is only printed, so the request is still
                // sent.
                params.a("User[image_file]", imageFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            requestManager.sendRequest("api/user/update", params,
                    this);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        activity.setupActionBar("Profile", false);
        // The dialog is built and shown before the profile request and stays up until a profile or
        // country reply calls hideProgressDialog.
        createProgressDialog();
        showProgressDialog();
        loadUserProfile();
        View view = inflater.inflate(R.layout.fg_profile, null);
        return view;
    }

    private void createProgressDialog() {
        progressDialog = new Dialog(activity);
        View view = View.inflate(activity, R.layout.progress_dialog, null);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(view);
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        progressMessage = (TextView) view.findViewById(R.id.txtMsgTV);
        // Not cancelable, so the user cannot dismiss it while the data loads; only
        // hideProgressDialog closes it.
        progressDialog.setCancelable(false);
    }

    /**
     * Runs after each country page. It records in defaultCountryIndex the last entry whose phone
     * code equals "263", appends the code of every loaded country to isoCodes, refreshes the
     * adapter and registers the listener that copies the selected country's id into countryId.
     */
    public void populateCountries() {
        for (int i = 0; i < countries.size(); i++) {
            if ("263".equalsIgnoreCase(countries.get(i).phoneCode)) {
                defaultCountryIndex = i;
            }
            isoCodes.add(countries.get(i).countryCode);
        }
        countryAdapter.notifyDataSetChanged();
        codeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                countryId = countries.get(position).id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Method used to show progressDialog
     */

    public void showProgressDialog() {
        // Shows the dialog only if it has been built and is not already showing; an exception from
        // show is printed instead of thrown.
        if (!(progressDialog == null) && !progressDialog.isShowing()) {
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method used to hide progressDialog
     */

    public void hideProgressDialog() {
        // Dismisses only a built dialog that is showing, so repeated calls from several replies do
        // no harm.
        if (!(progressDialog == null) && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
