/*
 * Shared activity base that sets up networking, session, image loading, dialogs and permissions
 * for the app's screens. onCreate builds these helpers and registers a connectivity receiver whose
 * broadcasts show or dismiss a blocking network dialog; onDestroy unregisters it. Request failures
 * arrive in a, which hides the progress dialog and routes by Volley error type to a toast, a login
 * redirect, or a retry dialog that resends the same request. A session check stores role_id and
 * bus_id in the session, and goToHomeByRole reuses those cached values when the device is offline.
 * Permission requests report back through PermissionCallback with the caller's own code.
 */
package myrunner.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.toxsl.volley.toolbox.RequestParams;
import com.toxsl.volley.toolbox.l;
import com.toxsl.volley.toolbox.m;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import myrunner.app.R;
import myrunner.app.fragment.PassengerDetailsFragment;
import myrunner.app.utils.ConnectivityUtils;
import myrunner.app.utils.LocationHelper;
import myrunner.app.utils.ResultHandler;
import myrunner.app.utils.SessionManager;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener, l {

    public m volleyHelper;
    public SessionManager session;
    public Picasso picasso;
    public PermissionCallback permissionCallback;
    // default device token sent with the session check
    public String deviceToken = "ioqewue01029e0ue09u32140u0eu023f3ru02hg30fgt20";
    LocationHelper locationHelper;
    TextView messageView;
    private Dialog progressDialog;
    private NetworkChangeReceiver networkReceiver;
    private android.support.v7.app.AlertDialog networkDialog;
    private Toast toast;
    /**
     * Request code supplied by the last checkAndRequestPermissions caller; it is handed back to
     * the callback instead of the fixed system request code 99.
     */
    private int pendingRequestCode;
    /**
     * Status text of the most recent network dialog, kept so the dialog's Retry listener can show
     * it again.
     */
    private String lastStatus;
    private InputMethodManager inputMethodManager;
    /**
     * Single builder reused by every buildRetryDialog call, so each call overwrites the message
     * and both button listeners of the previous one.
     */
    private AlertDialog.Builder dialogBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
// initialize volley
        this.volleyHelper = m.a(this);
        this.volleyHelper.a("http://api.example/", getString(R.string.app_name));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        locationHelper = LocationHelper.getInstance(this);
// initialize sessions
        session = new SessionManager(this);

//register network receiver
        registerNetworkReceiver();

//initialize Picasso
        initPicasso();
        allowNetworkOnMainThread();
//initialize toast
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
// initialize application transition animations
        applySlideAnimation();
// initialize progress dialog
        initProgressDialog();

// initialize dialog builder for request retry
        dialogBuilder = new AlertDialog.Builder(this);

        com.toxsl.trace.b.a(this);

    }

    /**
     * Maps each Volley error type to a reaction: network and timeout errors offer a retry, server
     * and parse errors only toast, and an auth failure clears the auth code and sends the user to
     * LogInSignUpActivity before finishing this screen. Any other VolleyError subclass is ignored
     * with no message.
     */
    public void handleRequestError(VolleyError error, final Request request) {

// handle the different request errors
        if (error instanceof NetworkError) {
            buildRetryDialog(getString(R.string.request_timeout_slow_connection), request).show();
        } else if (error instanceof ServerError) {
            showToast(getString(R.string.problem_connecting_to_the_server));

        } else if (error instanceof AuthFailureError) {
            showToast(getString(R.string.session_timeout_redirecting));
            volleyHelper.setAuthCode(null);
            startActivity(new Intent(this, LogInSignUpActivity.class));
            finish();

        } else if (error instanceof ParseError) {
            showToast(getString(R.string.bad_request));

        } else if (error instanceof TimeoutError) {
            buildRetryDialog(getString(R.string.request_timeout_slow_connection), request).show();
        }
    }

    /**
     * Chooses the next screen: offline routes by the role cached in the session, online with no
     * token goes to MainActivity, and online with a token sends a request to api/user/check.
     * onResponse handles its reply in the branch where api is "user" and method is "check".
     */
    private void checkSession(String deviceToken) {
        if (isNetworkAvailable()) {
            if (volleyHelper.getToken() != null) {
                RequestParams params = new RequestParams();
                // A null token still sends the check, just without the device_token parameter.
                if (deviceToken != null) {
                    params.a("AuthSession[device_token]", deviceToken);
                }
                volleyHelper.sendRequest("api/user/check", params, this);
            } else {
                goToMainActivity();
            }
        } else {
            goToHomeByRole();
        }
    }

    /**
     * Parses date with pattern from and re-renders it with pattern to, both in the default locale.
     * A null or empty input, or text that does not match from, yields an empty string. Example:
     * "14:30" with from "HH:mm" and to "hh:mm a" gives "02:30 PM" in an English locale.
     */
    public String reformatDate(String date, String from, String to) {
        String newDate = "";
        if (date != null && !date.isEmpty()) {
            SimpleDateFormat inFormatter = new SimpleDateFormat(from, Locale.getDefault());

            Date sDate = new Date();
            try {
                sDate = inFormatter.parse(date);

            } catch (ParseException e) {
                e.printStackTrace();
                return newDate;
            }

            SimpleDateFormat outFormatter = new SimpleDateFormat(to, Locale.getDefault());
            newDate = outFormatter.format(sDate);
        }
        return newDate;
    }

    /**
     * Returns an empty string when date is null or format is null or empty; otherwise the date
     * formatted in the default locale.
     */
    public String formatDate(Date date, String format) {
        String newDate = "";
        if (date != null && format != null && !format.isEmpty()) {
            SimpleDateFormat outFormatter = new SimpleDateFormat(format, Locale.getDefault());
            newDate = outFormatter.format(date);
        }
        return newDate;
    }


    @Override
    public void a(VolleyError error, Request request) {
// hide progress dialog
        hideProgress();
        handleRequestError(error, request);
    }

    /**
     * Shows a non-cancelable status dialog, creating a new one only when none is showing, so
     * repeated connectivity broadcasts do not stack dialogs.
     */
    private void showNetworkError(String status) {
        lastStatus=status;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.netwrk_status));
        builder.setMessage(status);

        builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // AlertDialog buttons dismiss the dialog on click, so when the network is still
                // down the dialog is rebuilt with the last status; when it is back, the click
                // simply closes it.
                if (!isNetworkAvailable()) {
                    dialog.dismiss();
                    showNetworkError(lastStatus);
                }
            }
        });
        builder.setCancelable(false);
        if (networkDialog == null || !this.networkDialog.isShowing()) {
            networkDialog = builder.create();
            this.networkDialog.show();
        }
    }

    public void logStatus(String message){

    }

    /**
     * Picasso instance per activity that downloads through an OkHttp client.
     */
    private void initPicasso() {
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        this.picasso = new Picasso.Builder(this)
                .downloader(new OkHttpDownloader(client))
                .build();
    }

    /**
     * Listens for connectivity and Wi-Fi state broadcasts; the receiver must be unregistered in
     * onDestroy to avoid leaking this activity.
     */
    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        networkReceiver = new NetworkChangeReceiver();
        this.registerReceiver(this.networkReceiver, intentFilter);
    }

    /**
     * Builds the progress dialog once in onCreate; showProgress and hideProgress only toggle it.
     * messageView points at its text so callers can change the message.
     */
    private void initProgressDialog() {
// initialize progress dialog
        progressDialog = new Dialog(this);
        View view = View.inflate(this, R.layout.progress_dialog, null);
// set progress dialog without title bar
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
// set progress dialog content view
        progressDialog.setContentView(view);
// transparent dialog background
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
// get progress dialog text view
        messageView = (TextView) view.findViewById(R.id.txtMsgTV);
// disable cancel event
        progressDialog.setCancelable(false);
    }

    private void allowNetworkOnMainThread() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }


    /**
     * Retry dialog for a failed request: EXIT finishes this activity, RETRY shows the progress
     * dialog and queues the same request object again. Because the shared builder is reused, only
     * the latest request is bound to RETRY.
     */
    AlertDialog.Builder buildRetryDialog(String message, final Request request) {
        dialogBuilder.setMessage(message).setCancelable(false).setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
// exit from application
                finish();

            }
        }).setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                f_();
// retry volley request
                volleyHelper.b().add(request);
            }
        });
        return dialogBuilder;
    }

    @Override
    public void onResponse(String api, String method, boolean success, JSONObject object) {
        if (api.equals("user") && method.equals("check")) {
            if (success) {
                JSONObject detail = object.optJSONObject("detail");
                int roleId = detail.optInt("role_id");
                session.putInt("role_id", roleId);
                if (roleId == 6) {
                    goToMainActivity();
                } else {
                    String busId = detail.optString("bus_id");
                    session.putString("bus_id", busId);
                    Intent intent = new Intent(getApplicationContext(), OperatorMainActivity.class);
                    intent.putExtra("bus_id", busId);
                    startActivity(intent);
                    finish();
                }
            } else {
                volleyHelper.setAuthCode(null);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
                showToast("" + object.optString("error"));
            }
        }
    }

    /**
     * Replaces the action bar title with a centered custom layout whose mytitle text view receives
     * title, and shows the up arrow.
     */
    public void setupActionBar(String title, boolean enableUpButton) {
        View mCustomView = getLayoutInflater().inflate(R.layout.action_bar_layout, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(mCustomView, layoutParams);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        TextView heading = (TextView) mCustomView.findViewById(R.id.mytitle);
        heading.setText(title);
    }


    /**
     * Returns true when every permission is already granted, in which case no callback fires.
     * Otherwise only the missing permissions are requested under code 99 and false is returned;
     * the result reaches onRequestPermissionsResult. The callback and code are stored first, so a
     * second call before the answer replaces them.
     */
    public boolean checkAndRequestPermissions(String[] permissions, int requestCode, PermissionCallback callback) {

        permissionCallback = callback;
        pendingRequestCode = requestCode;

        List<String> listPermissionsNeeded = new ArrayList<>();
        boolean permitted = true;
        for (String permission : permissions) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
                permitted = false;
            }
        }
        if (!permitted) {
            String[] temp = new String[listPermissionsNeeded.size()];
            for (int i = 0; i < listPermissionsNeeded.size(); i++) {
                temp[i] = listPermissionsNeeded.get(i);
            }

            android.support.v4.app.ActivityCompat.requestPermissions(this, temp, 99);
            return false;
        }
        return true;
    }


    /**
     * Reuses one Toast so a new message replaces the text of the current one instead of queueing
     * another.
     */
    public void showToast(String message) {
        toast.setText(message);
        toast.show();
    }

    @Override
    public void f_() {
        showProgress();
    }

    public void checkSessionWithToken() {
        checkSession(deviceToken);
    }

    @Override
    public void g_() {
        hideProgress();
    }


    void goToMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Routes by the role cached in the session without contacting the server: role 6 to
     * MainActivity, any other role to OperatorMainActivity with the cached bus_id.
     */
    void goToHomeByRole() {
        int roleId = session.getInt("role_id");
        if (roleId == 6) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(getApplicationContext(), OperatorMainActivity.class);
            intent.putExtra("bus_id", session.getString("bus_id"));
            startActivity(intent);
            finish();
        }
    }

    /**
     * Asks for confirmation; Yes calls exitApp, No just cancels the dialog.
     */
    public void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.are_you_sure_you_want_to_exit)).setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitApp();
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void exitApp() {
        this.finish();
        // finishAffinity also finishes the activities below this one in the same task, closing the
        // app's stack.
        this.finishAffinity();
    }

    @Override
    public void onClick(View view) {
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network; true while connected or still connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    public void showProgress() {
        // The isShowing check avoids a second show; exceptions from show, such as when the
        // activity's window is no longer valid, are printed and swallowed.
        if (progressDialog != null && !progressDialog.isShowing()) {
            try {
                progressDialog.show();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Dismiss a progress dialog
     */
    public void hideProgress() {
        // Dismisses only when showing, so repeated calls from several callbacks are harmless.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    public void applySlideAnimation() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    /**
     * A non-null status from ConnectivityUtils opens the network dialog; a null status closes it
     * if it is showing.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = ConnectivityUtils.getStatusMessage(context);
            logStatus("Network Status " + status);
            if (status != null) {
                showNetworkError(status);
            } else {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the reference is then cleared.
        try {
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
            }
        } catch (IllegalArgumentException e) {
            networkReceiver = null;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 99: {
                // Starts false, so an empty result array, for example when the request is
                // interrupted, counts as denied without a toast. The loop stops at the first
                // denial.
                boolean permissionGranted = false;
                for (int grantResult : grantResults) {
                    permissionGranted = (grantResult != PackageManager.PERMISSION_DENIED);
                    if (!permissionGranted) {
                        showToast(getString(R.string.not_sufficient_permissions) + getString(R.string.app_name) + getString(R.string.permissionss));
                        break;
                    }
                }
                if (permissionCallback != null) {
                    if (permissionGranted) {
                        permissionCallback.onPermissionGranted(pendingRequestCode);
                    } else {
                        permissionCallback.onPermissionDenied(pendingRequestCode);
                    }
                }
            }
        }
    }

    public interface PermissionCallback {
        void onPermissionGranted(int requestCode);

        void onPermissionDenied(int requestCode);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to ResultHandler first, whatever its request code.
        ResultHandler.handleActivityResult(requestCode, resultCode, data);
        // Payment result for the PassengerDetailsFragment in R.id.container: OK passes the
        // transactionId extra to requestBooking, cancel shows "Payment Cancel", any other code
        // shows an error message. If another fragment is in the container, nothing happens.
        if (requestCode == 9988) {
            if (resultCode == RESULT_OK) {// Activity.RESULT_OK

                String result = data.getStringExtra("transactionId");
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof PassengerDetailsFragment) {
                    ((PassengerDetailsFragment) fragment).requestBooking(result);
                }

            } else if (resultCode == RESULT_CANCELED) { //Activity.RESULT_CANCELED

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof PassengerDetailsFragment) {
                    ((PassengerDetailsFragment) fragment).displayMessage("Payment Cancel");
                }

            } else {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof PassengerDetailsFragment) {
                    ((PassengerDetailsFragment) fragment).displayMessage("Error !!!");
                }

            }
        }
    }

}
