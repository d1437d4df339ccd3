/*
 * Hosts LoginFragment in frameSignUp and passes the caller's optional screenState extra on as the
 * fragment's backState argument. The action bar is set up before the fragment is added.
 */
package myrunner.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import myrunner.app.R;
import myrunner.app.fragment.LoginFragment;

public class LogInSignUpActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        Intent i=getIntent();
        if (i.hasExtra("screenState")) {
            Bundle b = i.getExtras();
            // Without the extra, screenState keeps its initial empty string, and that is what the
            // fragment receives.
            screenState = b.getString("screenState");
        }
        setupActionBar("SignUp", false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        showLoginFragment();
    }

    /**
     * Runs after screenState is read, so the bundle carries the extra's value.
     */
    private void showLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("backState", screenState);
        Fragment fragment = new LoginFragment();
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.frameSignUp,fragment).commit();
    }

    String screenState = "";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
