/*
 * Covers operator login from the customer main screen through to each role's home. login builds
 * the login activity from an intent, and submit fills the form, checks that login asks to open
 * OperatorMainActivity, and builds that home from the same intent, so the home gets whatever
 * extras login put on it. The test then checks email validation, that remember me keeps the name
 * but never a password, and that a phone number is accepted in place of an email.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import myrunner.app.activity.MainActivity;
import myrunner.app.activity.OperatorLoginActivity;
import myrunner.app.activity.OperatorMainActivity;
import myrunner.app.bus.search.BusDetailsFragment;
import myrunner.app.bus.search.BusSearchFragment;

/** Operator login from the customer search screen, by role, with remember me. */
public class OperatorLoginTest extends AppTest {

    private OperatorLoginActivity login(Intent intent) {
        // A null intent is allowed; the later logins use it to reopen the screen on its own.
        OperatorLoginActivity login = Robolectric.buildActivity(OperatorLoginActivity.class, intent).setup().get();
        settle();
        return login;
    }

    private OperatorMainActivity submit(OperatorLoginActivity login, String name, String password, boolean remember) {
        ((EditText) login.findViewById(R.id.emailET)).setText(name);
        ((EditText) login.findViewById(R.id.passwordET)).setText(password);
        ((CheckBox) login.findViewById(R.id.rememberEB)).setChecked(remember);
        login.findViewById(R.id.loginBT).performClick();
        settle();
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(OperatorMainActivity.class.getName(), home.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the home is built here
        // from the recorded intent.
        OperatorMainActivity activity = Robolectric.buildActivity(OperatorMainActivity.class, home).setup().get();
        settle();
        return activity;
    }

    @Test
    public void operatorsReachTheirHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.loginOpraterBT).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(OperatorLoginActivity.class.getName(), opened.getComponent().getClassName());

        OperatorLoginActivity first = login(opened);
        nextPageKeepsPick(first.findViewById(R.id.codeSP));

        ((EditText) first.findViewById(R.id.emailET)).setText("booth@example");
        ((EditText) first.findViewById(R.id.passwordET)).setText("booth123");
        first.findViewById(R.id.loginBT).performClick();
        // An incomplete address is refused with a toast, and no activity is started.
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(first).getNextStartedActivity());

        OperatorMainActivity booth = submit(first, "booth@example.com", "booth123", true);
        assertTrue(shown(booth) instanceof BusSearchFragment);

        // Remember me keeps no password: the key stays empty after a remembered login, and a value
        // written straight into it is emptied once the next login screen opens.
        assertEquals("", booth.session.getString("Remember_password"));
        booth.session.putString("Remember_password", "booth123"); // as an earlier version kept it
        OperatorLoginActivity second = login(null);
        // The remembered name and the ticked box come back on the next login screen, while the
        // password field stays empty.
        assertEquals("booth@example.com", ((EditText) second.findViewById(R.id.emailET)).getText().toString());
        assertEquals("", ((EditText) second.findViewById(R.id.passwordET)).getText().toString());
        assertEquals("", second.session.getString("Remember_password"));
        assertTrue(((CheckBox) second.findViewById(R.id.rememberEB)).isChecked());

        // The driver logs in with a phone number in the name field, and that number is what the
        // next login screen fills in.
        OperatorMainActivity driver = submit(second, "773000222", "driver123", true);
        assertTrue(shown(driver) instanceof BusDetailsFragment);
        assertEquals("773000222", ((EditText) login(null).findViewById(R.id.emailET)).getText().toString());
    }
}
