/*
 * Shows the signed-in user's profile and lets the user edit it. onCreateView requests the profile,
 * and onViewCreated binds the fields and locks them. The "profile" reply fills the fields, stores
 * the image URL in the session and loads the picture. The edit menu item unlocks the fields and
 * swaps to the update item; update checks the input and sends profile-update, and a successful
 * reply locks the fields again. The editing flag is shared with onCreateOptionsMenu so that a
 * rebuilt menu shows the right item. Tapping the picture checks permissions and then opens an
 * ImagePicker; the chosen file goes into imageFile for the next upload.
 */
package myrunner.app.bus.search;

import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.toxsl.imageview.CircularImageView;
import com.toxsl.volley.toolbox.RequestParams;

import java.io.File;
import java.util.Calendar;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;
import myrunner.app.fragment.BaseFragment;
import myrunner.app.utils.image.ImagePicker;
import myrunner.app.utils.image.ImagePickerCallback;

import org.json.JSONObject;

public class OperatorProfileFragment extends BaseFragment implements BaseActivity.PermissionCallback, ImagePickerCallback {

    CircularImageView userImage;
    private EditText nameField;
    private EditText phoneField, stateField;
    private TextView dobText, genderText;
    RadioGroup genderGroup;
    private EditText addressField;
    /**
     * Replaced with the current time on each date pick before it is compared.
     */
    private Calendar today = Calendar.getInstance();
    /**
     * The date the picker opens on, which is the time this fragment was created. Nothing shown
     * here changes it.
     */
    private Calendar dobDefault = Calendar.getInstance();
    // 0 = male, 1 = female, 2 = not selected yet
    private int gender = 2;
    private MenuItem editItem, updateItem;
    private View rootView;
    File imageFile ;
    /**
     * True from the edit tap until a successful update; onCreateOptionsMenu reads it.
     */
    private boolean editing;
    private View genderView, dobView;

    /**
     * The date picked is built on top of the current time of day and today is taken after it, so
     * choosing today is not "after" today and is accepted. A future date shows a toast and leaves
     * the field unchanged.
     */
    private void showDatePicker(final TextView date) {
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.datepicker, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar selected = Calendar.getInstance();
                selected.set(Calendar.YEAR, year);
                selected.set(Calendar.MONTH, month);
                selected.set(Calendar.DATE, dayOfMonth);
                today = Calendar.getInstance();
                if (selected.after(today)) {
                    showToast("Invalid date of birth");
                } else {
                    // The picker gives a 0-based month, hence the +1. No zero padding is added, so
                    // year 2001, month 2, day 5 shows as "2001-3-5".
                    dobText.setText(year+"-"+(month+1)+"-"+dayOfMonth);
                }

            }
        }, dobDefault.get(Calendar.YEAR), dobDefault.get(Calendar.MONTH), dobDefault.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * When locked, this disables the inputs, hides the genderV and dobV views, removes the click
     * listeners and makes each radio button unclickable. Unlocking reverses all of these.
     */
    private void setFieldsEnabled(boolean clickable) {
        nameField.setEnabled(clickable);
        userImage.setEnabled(clickable);
        phoneField.setEnabled(clickable);
        genderText.setEnabled(clickable);
        stateField.setEnabled(clickable);
        dobText.setEnabled(clickable);
        addressField.setEnabled(clickable);

        genderView.setVisibility(clickable ? View.VISIBLE : View.GONE);
        dobView.setVisibility(clickable ? View.VISIBLE : View.GONE);

        // onClick acts on dobTV only, so a tap on genderText changes nothing even when unlocked.
        genderText.setOnClickListener(clickable ? this : null);
        dobText.setOnClickListener(clickable ? this : null);
        for (int i = 0; i < genderGroup.getChildCount(); i++) {
            genderGroup.getChildAt(i).setClickable(clickable);
        }
    }

    private String imageUrl;
    private void loadProfile() {
        requestManager.sendRequest("api/user/profile", null, this);
    }

    private void bindViews() {
        nameField = (EditText) rootView.findViewById(R.id.nameET);
        phoneField = (EditText) rootView.findViewById(R.id.PhoneET);
        genderText = (TextView) rootView.findViewById(R.id.genderTV);
        dobText = (TextView) rootView.findViewById(R.id.dobTV);
        addressField = (EditText) rootView.findViewById(R.id.addressET);
        stateField = (EditText) rootView.findViewById(R.id.stateET);
        genderView = rootView.findViewById(R.id.genderV);
        dobView = rootView.findViewById(R.id.dobV);
        userImage = (CircularImageView) rootView.findViewById(R.id.userImageCV);
        genderGroup = (RadioGroup) rootView.findViewById(R.id.genderRG);
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when this call returns true. The permission callbacks
                // below take no action.
                if (activity.checkAndRequestPermissions(new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"
                }, 201, OperatorProfileFragment.this)) {
                    new ImagePicker(getActivity(), OperatorProfileFragment.this,
                            111).show();
                }
            }
        });

        // Only the male or female ids change gender, so any other id keeps the earlier value.
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.maleRB) {
                    gender = 0;
                } else if (checkedId == R.id.femaleRB) {
                    gender = 1;
                }
            }
        });
    }


    /**
     * Checks run in a fixed order. The first failure shows its toast and nothing is sent; for
     * example, an empty phone is reported even if the date is also missing. Address has no check
     * and may be sent empty.
     */
    private void saveProfile() {
        String fName = nameField.getText().toString().trim();
        String phone = phoneField.getText().toString().trim();
        String dob = dobText.getText().toString().trim();
        String address = addressField.getText().toString().trim();
        String state = stateField.getText().toString().trim();
        if (fName.isEmpty()) {
            showToast(getString(R.string.please_enter_the_name));
        } else if (phone.isEmpty()) {
            showToast(getString(R.string.please_enter_the_emergency_phone_no));
        } else if (dob.isEmpty() || dob.equals("Not Set")) {
            showToast(getString(R.string.please_select_the_date_of_birth));
        } else if (gender == 2) {
            showToast(getString(R.string.please_select_the_gender));
        }  else if (state.isEmpty()) {
            showToast(getString(R.string.Please_enter_the_state));
        } else {
            RequestParams map = new RequestParams();
            map.a("User[full_name]", fName);
            map.a("User[contact_no] ", phone);
            map.a("User[dob]", dob);
            map.a("User[address]", address);
            map.a("User[gender_id]", gender);
            map.a("User[state]", state);
            // A FileNotFoundException is only printed, and the update request below is sent
            // anyway.
            try {
                map.a("User[image_file]", imageFile);
            } catch (java.io.FileNotFoundException e) {
                e.printStackTrace();
            }
            requestManager.sendRequest("api/user/profile-update", map,this);
        }
    }

    @Override
    public void onPermissionGranted(int request_code) {

    }

    @Override
    public void onImageSelected(String path, int request_code) {
        try {
            // imageFile is set before decoding, so if the decode fails the file is still kept for
            // upload while the old picture stays shown.
            imageFile = new File(path);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // decodeFile returns null for data it cannot decode. The scaling step then throws, and
            // the catch below handles it.
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            // Always scales to 200 x 200 with filtering, whatever the source's aspect ratio.
            Bitmap scaledImage = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
            userImage.setImageBitmap(scaledImage);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageCancelled() {
    }


    @Override
    public void onResponse(String reqTag, String apiUrl, boolean isSuccess, JSONObject responce) {
        super.onResponse(reqTag, apiUrl, isSuccess,  responce);
        if (reqTag.equalsIgnoreCase("user") && apiUrl.equalsIgnoreCase("profile")) {
            if (isSuccess) {
                JSONObject object = responce.optJSONObject("profile");
                    nameField.setText(object.optString("full_name"));
                    phoneField.setText(object.optString("contact_no"));
                    dobText.setText(object.optString("dob"));
                    // optString gives "" for a missing dob, so the text "Not Set" replaces it.
                    // saveProfile treats that text as no date.
                    if (dobText.getText().equals(""))
                    {
                        dobText.setText("Not Set");
                    }
                    addressField.setText(object.optString("address"));
                    stateField.setText(object.optString("state"));
                    // This local String hides the gender field. The field is set instead by the
                    // radio listener when check() runs below.
                    String gender = object.optString("gender_id");
                    imageUrl = object.optString("image_file");
                    // The URL is stored in the session even when it is empty.
                    activity.session.putString("user_profile", imageUrl);

                    if (!imageUrl.isEmpty()) {
                        Picasso.with(activity).load(imageUrl).placeholder(R.drawable.user_placeholder).into(userImage);
                    }
                    // Any value other than "Male", including an empty one, checks the female
                    // button, so the gender field becomes 1.
                    if (gender.equals("Male")) {
                        genderGroup.check(R.id.maleRB);
                    } else {
                        genderGroup.check(R.id.femaleRB);
                    }
            }
        } else if (reqTag.equalsIgnoreCase("user") && apiUrl.equalsIgnoreCase("profile-update")) {
            if (isSuccess) {
                // These menu items come from onCreateOptionsMenu, which must have run before this
                // reply arrives.
                editing = false;
                editItem.setVisible(true);
                updateItem.setVisible(false);
                setFieldsEnabled(false);
                showToast(getString(R.string.profile_update));
            } else {
                showToast("" + responce.optString("error"));
            }
        }
    }

    @Override
    public void onPermissionDenied(int request_code) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.dobTV:
                showDatePicker(dobText);
                break;
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pass_profile, menu);
        editItem = menu.findItem(R.id.edit_profile);
        updateItem = menu.findItem(R.id.update);
        // Builds the menu from editing, so after a rebuild the item shown still matches the
        // current mode.
        if (editing) {
            editItem.setVisible(false);
            updateItem.setVisible(true);
        } else {
            editItem.setVisible(true);
            updateItem.setVisible(false);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        activity.setupActionBar("Profile", false);
        // The request goes out before the view exists. The reply handler writes to fields that
        // onViewCreated binds.
        loadProfile();
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for the two items handled here; every other item is passed to the superclass.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.edit_profile:
                editing = true;
                editItem.setVisible(false);
                updateItem.setVisible(true);
                setFieldsEnabled(true);
                break;
            case R.id.update:
                saveProfile();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        bindViews();
        // The profile starts read-only until the edit item is tapped.
        setFieldsEnabled(false);
    }

}
