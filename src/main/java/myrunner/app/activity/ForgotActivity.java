/*
 * Runs a password reset in three steps, starting from a phone number. The form's submit posts the
 * number to api/user/recover, and a successful reply opens an OTP dialog. That dialog's button
 * posts the code to api/user/verify-resetotp, and a successful check opens a new-password dialog
 * that posts to api/user/reset-password. Every reply comes back through onResponse, which picks
 * the next step by module and api name, so the steps can only run in that order. The user id from
 * the server travels as a view tag, and the dialogs and their fields are shared by the builders,
 * click handlers and onResponse.
 */
package myrunner.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.toxsl.volley.toolbox.RequestParams;

import myrunner.app.R;

import org.json.JSONObject;

public class ForgotActivity extends BaseActivity {

    /**
     * phoneField holds the phone number typed on the main form. otpField is reassigned each time
     * the OTP dialog is built, and its proceed handler reads it.
     */
    EditText phoneField, otpField;
    /**
     * Points first at the form's button, then is overwritten with the password dialog's button in
     * showNewPasswordDialog. The form's listener is already attached by then, so it keeps working.
     */
    private Button submitButton;
    private AlertDialog otpDialog;
    private Dialog passwordDialog;
    private EditText newPasswordField, confirmPasswordField;

    /**
     * Builds and shows the OTP dialog for the account id from the recover reply, and tells the
     * user which number the code was sent to.
     */
    private void showOtpDialog(String id, String number) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View layout = View.inflate(this, R.layout.dialog_otp, null);
        alertDialog.setView(layout);
        ImageView close = (ImageView) layout.findViewById(R.id.closeIV);
        otpField = (EditText) layout.findViewById(R.id.SmsOTp);
        TextView textTv = (TextView) layout.findViewById(R.id.textTv);
        textTv.setText(getString(R.string.plz_chk_your_phone) + " " + number + " " + getString(R.string.receive_otp));

        Button proceedBT = (Button) layout.findViewById(R.id.doneBT);
        // The id is kept on the button, so the handler sends exactly the id this dialog was built
        // for.
        proceedBT.setTag(id);
        proceedBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String id = (String) view.getTag();
                String otp = otpField.getText().toString();
                if (otp.isEmpty()) {
                    showToast(getString(R.string.plz_enter_otp));
                } else
                    verifyOtp(otp, id);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otpDialog.dismiss();
            }
        });

        otpDialog = alertDialog.create();
        // With both cancel paths off, the back key and outside taps leave the dialog open. Only
        // the close icon or a successful verification in onResponse dismisses it.
        otpDialog.setCancelable(false);
        otpDialog.setCanceledOnTouchOutside(false);
        otpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (!otpDialog.isShowing())
            otpDialog.show();
    }

    /**
     * The id goes in the query string and the code in the form body. The reply returns through
     * onResponse as api verify-resetotp.
     */
    private void verifyOtp(String otp, String id) {
        RequestParams params=new RequestParams();
        params.a("User[verification_code]",otp);
        volleyHelper.sendRequest("api/user/verify-resetotp?id=" + id, params, this);
    }

    private void resetPassword(String newPassword, String confirmPwd, String id) {
        RequestParams params=new RequestParams();
        params.a("User[newPassword]",newPassword);
        params.a("User[confirm_password]",confirmPwd);
        volleyHelper.sendRequest("api/user/reset-password?id=" + id, params, this);
    }

    /**
     * Starts the reset by posting the trimmed phone number as User[full_contact_no]. Only
     * emptiness is checked before sending.
     */
    private void recoverPassword(String phone) {
        RequestParams params=new RequestParams();
        params.a("User[full_contact_no]",phone);
        volleyHelper.sendRequest("api/user/recover",params,this);
    }

    /**
     * Shows the cancelable new-password dialog for the verified id. If the user backs out, the
     * flow can only restart from the phone form.
     */
    private void showNewPasswordDialog(String id) {
        passwordDialog = new Dialog(this);
        passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        passwordDialog.setCancelable(true);
        passwordDialog.setContentView(R.layout.fragment_change_password);
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        passwordDialog.show();
        confirmPasswordField = (EditText) passwordDialog.findViewById(R.id.confimPwdET);
        newPasswordField = (EditText) passwordDialog.findViewById(R.id.newPwdET);
        submitButton = (Button) passwordDialog.findViewById(R.id.submitBT);
        submitButton.setTag(id);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ID = (String) v.getTag();
                String newPassword = newPasswordField.getText().toString();
                String confirmPwd = confirmPasswordField.getText().toString();
                // Checks stop at the first failure. For example, new 'abc' with confirm 'abd'
                // passes both emptiness checks and stops at the mismatch toast. Passwords are not
                // trimmed.
                if (newPassword.isEmpty()) {
                    showToast(getString(R.string.please_enter_the_new_Password));
                } else if (confirmPwd.isEmpty()) {
                    showToast(getString(R.string.please_enter_the_cofirm_password));
                } else if (!newPassword.equals(confirmPwd)) {
                    showToast(getString(R.string.both_password_does_not_match));
                } else {
                    resetPassword(newPassword, confirmPwd, ID);
                }
            }
        });
    }

    @Override
    public void onResponse(String module, String api, boolean status, JSONObject response) {
        // The module and api strings compared below match the path segments of the three requests.
        // Each failure branch only shows the server's error and leaves the current dialog open.
        super.onResponse(module, api, status, response);
        if (module.equalsIgnoreCase("user") && api.equalsIgnoreCase("recover")) {
            if (status) {
                phoneField.setText("");
                showToast("" + response.optString("message"));
                showOtpDialog(response.optJSONObject("details").optString("id"), response.optJSONObject("details").optString("contact_no"));
            } else {
                showToast("" + response.optString("error"));
            }
        } else if (module.equalsIgnoreCase("user") && api.equalsIgnoreCase("verify-resetotp")) {
            if (status) {
                if (otpDialog.isShowing())
                    otpDialog.dismiss();
                showToast("" + response.optString("message"));
                // The id is read from the reply's detail object, not from details as in the
                // recover reply.
                showNewPasswordDialog(response.optJSONObject("detail").optString("id"));
            } else {
                showToast("" + response.optString("error"));
            }
        }
        else if (module.equalsIgnoreCase("user") && api.equalsIgnoreCase("reset-password")) {
            if (status) {
                if (passwordDialog.isShowing())
                    passwordDialog.dismiss();
                showToast("" + response.optString("message"));
                // finish removes this screen, so back from the login screen does not return to the
                // reset flow.
                Intent i = new Intent(getApplicationContext(), LogInSignUpActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("EXIT", true);
                startActivity(i);
                finish();
            } else {
                showToast("" + response.optString("error"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setupActionBar(getString(R.string.forgot_pass), false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        phoneField = (EditText) findViewById(R.id.emailET);
        submitButton = (Button) findViewById(R.id.submitBT);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = phoneField.getText().toString().trim();
                if (phone.isEmpty()) {
                    showToast(getString(R.string.please_enter_the_phone_no));
                } else {
                    recoverPassword(phone);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The back arrow acts like the back key, and the item still goes on to super.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
