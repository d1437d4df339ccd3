/*
 * Starts SplashActivity with no session, then a customer's session, then a driver's session, and
 * reads which activity it opens next. The session code goes into the shared m helper before each
 * launch, and the driver lands on OperatorMainActivity with bus_id 1.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.toxsl.volley.toolbox.m;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import myrunner.app.activity.MainActivity;
import myrunner.app.activity.OperatorMainActivity;
import myrunner.app.activity.SplashActivity;

/** The launcher opens the home screen of the saved session's role. */
public class LauncherTest extends AppTest {

    private Intent launch() {
        // Each call builds a new splash, and settle() runs before the next started intent is read.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void opensHomeByRole() {
        m helper = m.a(RuntimeEnvironment.getApplication());
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());

        helper.setAuthCode(server.session("tendai@example.com"));
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());

        helper.setAuthCode(server.session("driver@example.com"));
        Intent operator = launch();
        assertEquals(OperatorMainActivity.class.getName(), operator.getComponent().getClassName());
        assertEquals("1", operator.getStringExtra("bus_id"));
    }
}
