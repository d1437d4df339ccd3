/*
 * Base for the Robolectric tests. Before each test it starts an ApiServer and stores its base URL
 * in the system property named by m.BASE_URL_PROPERTY; after each test it stops the server.
 * Requests run on Volley threads, but Volley delivers their replies on the main looper. settle
 * therefore alternates idling that looper with counting the queue's unfinished requests, and tests
 * call it after every step that sends requests. operatorHome chains the login screen to the home
 * screen through the intent that the login starts. shown and texts read back what a screen
 * displays.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.toxsl.volley.toolbox.m;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import myrunner.app.activity.OperatorLoginActivity;
import myrunner.app.activity.OperatorMainActivity;
import stub.api.ApiServer;

/** Starts the API stand-in for each test and runs the main looper until its replies arrive. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ApiServer server;
    /** The operator home that operatorHome opened last. */
    protected ActivityController<OperatorMainActivity> operatorController;

    @Before
    public void startServer() {
        server = ApiServer.start();
        // The property is set before any activity of the test is built, so the first requests
        // already go to this test's server.
        System.setProperty(m.BASE_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until no API request is in flight (10 s at most). */
    protected void settle() {
        // The RequestQueue comes from the application context, so it is the same queue the screens
        // use.
        RequestQueue queue = m.a(RuntimeEnvironment.getApplication()).b();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first lets delivered replies run, along with any follow-up requests they add,
            // before the count is taken.
            shadowOf(Looper.getMainLooper()).idle();
            if (inFlight(queue) == 0) {
                // Volley drops a request from the current set only after its delivery runs on the
                // main looper. This second idle runs whatever those last callbacks posted.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            // If requests stay in flight for more than 10 s, the test fails instead of hanging.
            assertTrue("API requests still in flight", System.currentTimeMillis() < end);
            try {
                // The short sleep gives Volley's network threads time to finish before the next
                // check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static int inFlight(RequestQueue queue) {
        try {
            // mCurrentRequests is a private Volley field holding every request added and not yet
            // finished, so reflection is needed to read it.
            Field field = RequestQueue.class.getDeclaredField("mCurrentRequests");
            field.setAccessible(true);
            Set<?> requests = (Set<?>) field.get(queue);
            // Volley changes this set under the same lock from other threads, so size is read
            // while holding it.
            synchronized (requests) {
                return requests.size();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in on the operator login screen and opens the operator home that the login starts. */
    protected OperatorMainActivity operatorHome(String email, String password) {
        // setup runs create, start and resume. settle then lets the requests sent on start finish
        // before the fields are filled.
        OperatorLoginActivity login = Robolectric.buildActivity(OperatorLoginActivity.class).setup().get();
        settle();
        ((EditText) login.findViewById(R.id.emailET)).setText(email);
        ((EditText) login.findViewById(R.id.passwordET)).setText(password);
        login.findViewById(R.id.loginBT).performClick();
        settle();
        // The intent the login started is reused, so the home screen gets the same extras the app
        // would pass.
        Intent home = shadowOf(login).getNextStartedActivity();
        // The controller is kept in a field so tests can drive the home screen's lifecycle later.
        operatorController = Robolectric.buildActivity(OperatorMainActivity.class, home).setup();
        settle();
        return operatorController.get();
    }

    /** The user picks a code; the list's last row is bound twice before the next page arrives: each country once, the pick stays. */
    protected void nextPageKeepsPick(Spinner codes) {
        codes.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 19 is the last of the first 20 rows. Binding it twice must add rows only once, so
        // the count ends at 32.
        codes.getAdapter().getDropDownView(19, null, codes);
        codes.getAdapter().getDropDownView(19, null, codes);
        settle();
        assertEquals(32, codes.getCount());
        assertEquals("+27", ((TextView) codes.getSelectedView().findViewById(R.id.itemtextTV)).getText().toString());
        // Selecting index 0 again leaves the spinner at its first code for the caller's next
        // steps.
        codes.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Fragment shown(FragmentActivity activity) {
        // Only the fragment in R.id.container counts as the shown one. Fragments added without a
        // view, such as ResultFragment, are not returned.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Every text on the screen under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped together with all its children. For example, a gone
        // error label adds nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. An EditText is a TextView, so its typed content is included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
