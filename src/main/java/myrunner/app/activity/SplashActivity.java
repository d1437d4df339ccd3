package myrunner.app.activity;

import android.os.Bundle;

/**
 * Launcher: checks the saved session and opens the home screen for the user's role.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkSessionWithToken();
    }
}
