/*
 * Drives the customer's account screens from a logged-out home, whose drawer row 0 starts the
 * login activity. Robolectric records started activities instead of launching them, so each next
 * screen is built from the recorded intent. Login is tried with a wrong password, then with a
 * phone number and remember ticked. Sign-up is checked for a phone mismatch and then for success.
 * The password reset goes through a code pop-up and a new-password pop-up, after which only the
 * new password logs in.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.toxsl.volley.toolbox.m;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import myrunner.app.activity.ForgotActivity;
import myrunner.app.activity.LogInSignUpActivity;
import myrunner.app.activity.MainActivity;

/** Login, sign up and forgot password, from the logged-out drawer's login row. */
public class CustomerAccountTest extends AppTest {

    /** The customer home, logged out; its drawer's login row opens the login screen. */
    private LogInSignUpActivity openLogin() {
        // A null auth code makes the home start logged out, so drawer row 0 is Login.
        m.a(RuntimeEnvironment.getApplication()).setAuthCode(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.drawerLV)).performItemClick(null, 0, 0);
        // The login intent is only recorded; building the activity from it gives the screen the
        // same extras the app passed.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LogInSignUpActivity.class.getName(), intent.getComponent().getClassName());
        LogInSignUpActivity screen = Robolectric.buildActivity(LogInSignUpActivity.class, intent).setup().get();
        // Lets the login screen's start-up requests finish before the form is used.
        settle();
        return screen;
    }

    /** Fills the login form and taps login: the activity started then, or null. */
    private Intent login(LogInSignUpActivity screen, String name, String password, boolean remember) {
        ((EditText) screen.findViewById(R.id.emailET)).setText(name);
        ((EditText) screen.findViewById(R.id.passwordET)).setText(password);
        ((CheckBox) screen.findViewById(R.id.rememberEB)).setChecked(remember);
        screen.findViewById(R.id.loginBT).performClick();
        settle();
        // Null means no activity was started, as after a refused login.
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Overloads for an activity and for a dialog, because each has its own findViewById.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void loginShowsLoggedInDrawerAndRemembers() {
        LogInSignUpActivity screen = openLogin();
        Spinner codes = screen.findViewById(R.id.codeSP);
        // The code spinner offers 20 country codes and starts on +263.
        assertEquals(20, codes.getCount());
        assertEquals("+263", ((TextView) codes.getSelectedView().findViewById(R.id.itemtextTV)).getText().toString());
        nextPageKeepsPick(codes);

        // A wrong password with the e-mail as name starts nothing and shows the error toast.
        assertNull(login(screen, "tendai@example.com", "tendai12", false));
        assertEquals("Incorrect username or password", ShadowToast.getTextOfLatestToast());

        // The phone number without its country code works as a login name, here with remember
        // ticked.
        Intent home = login(screen, "771234567", "tendai123", true);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        ListView drawer = main.findViewById(R.id.drawerLV);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            rows.addAll(texts(drawer.getAdapter().getView(i, null, drawer)));
        }
        assertEquals(Arrays.asList("Home", "My Bookings", "History", "Contact Us", "About Us", "Logout"), rows);
        assertEquals("Tendai Moyo", ((TextView) main.findViewById(R.id.nameTV)).getText().toString());
        // Even with remember ticked, the password is stored as an empty string.
        assertEquals("", main.session.getString("Remember_password"));

        main.session.putString("Remember_password", "tendai123"); // as an earlier version kept it
        // Reopening login fills in the remembered name and leaves the password blank. It also
        // empties a password kept from before and keeps remember ticked.
        LogInSignUpActivity next = openLogin();
        assertEquals("771234567", ((EditText) next.findViewById(R.id.emailET)).getText().toString());
        assertEquals("", ((EditText) next.findViewById(R.id.passwordET)).getText().toString());
        assertEquals("", next.session.getString("Remember_password"));
        assertTrue(((CheckBox) next.findViewById(R.id.rememberEB)).isChecked());
    }

    @Test
    public void signUpMakesAnAccountThatLogsIn() {
        LogInSignUpActivity screen = openLogin();
        screen.findViewById(R.id.signUpTV).performClick();
        settle();
        nextPageKeepsPick(screen.findViewById(R.id.codeSP));
        type(screen, R.id.nameET, "Rudo Chari");
        type(screen, R.id.phoneET, "779876543");
        // The confirmation swaps the last two digits, so the first Done fails the phone check.
        type(screen, R.id.phoneConfirmET, "779876534");
        type(screen, R.id.emailET, "rudo@example.com");
        type(screen, R.id.emailConfirmET, "rudo@example.com");
        type(screen, R.id.PassportNoET, "FN123456");
        type(screen, R.id.passwordET, "rudo2024");
        type(screen, R.id.confirm_passwordET, "rudo2024");
        type(screen, R.id.EmgContactphoneET, "+263771112223");
        type(screen, R.id.stateET, "Harare");
        screen.findViewById(R.id.femaleRB).performClick();
        screen.findViewById(R.id.DateOfBirthTV).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May and the field reads 17-05-1996.
        picker.updateDate(1996, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date-set callback posted by the button click.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("17-05-1996", ((TextView) screen.findViewById(R.id.DateOfBirthTV)).getText().toString());

        screen.findViewById(R.id.doneBT).performClick();
        // The mismatch is caught on the device before any request, so no settle is needed.
        assertEquals("The phone numbers do not match", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.phoneConfirmET, "779876543");
        screen.findViewById(R.id.doneBT).performClick();
        settle();
        assertEquals("Sign-up successful", ShadowToast.getTextOfLatestToast());
        // A successful sign-up goes straight to the customer home.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The new account then logs in by phone number from a fresh login screen.
        Intent home = login(openLogin(), "779876543", "rudo2024", false);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void forgotPasswordSetsANewOne() {
        LogInSignUpActivity screen = openLogin();
        screen.findViewById(R.id.forgotPassTV).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class, intent).setup().get();
        forgot.findViewById(R.id.submitBT).performClick();
        // Submitting with an empty phone field shows a toast and opens no pop-up.
        assertEquals("Please enter the phone number", ShadowToast.getTextOfLatestToast());
        type(forgot, R.id.emailET, "+263771234567");
        forgot.findViewById(R.id.submitBT).performClick();
        settle();

        Dialog otp = ShadowDialog.getLatestDialog();
        // The code sent for the reset is read back from the test server and typed into the code
        // pop-up.
        type(otp, R.id.SmsOTp, server.lastResetCode());
        otp.findViewById(R.id.doneBT).performClick();
        settle();
        Dialog password = ShadowDialog.getLatestDialog();
        // A correct code closes into a second pop-up for the new password.
        assertNotSame(otp, password);
        type(password, R.id.newPwdET, "fresh123");
        type(password, R.id.confimPwdET, "fresh124");
        password.findViewById(R.id.submitBT).performClick();
        // Mismatched new passwords, "fresh123" against "fresh124", are refused before any request.
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        type(password, R.id.confimPwdET, "fresh123");
        password.findViewById(R.id.submitBT).performClick();
        settle();
        // After the reset, the forgot screen starts the login screen again.
        Intent back = shadowOf(forgot).getNextStartedActivity();
        assertEquals(LogInSignUpActivity.class.getName(), back.getComponent().getClassName());

        LogInSignUpActivity again = Robolectric.buildActivity(LogInSignUpActivity.class, back).setup().get();
        settle();
        // The old password no longer works once the new one is set.
        assertNull(login(again, "tendai@example.com", "tendai123", false));
        Intent home = login(again, "tendai@example.com", "fresh123", false);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }
}
