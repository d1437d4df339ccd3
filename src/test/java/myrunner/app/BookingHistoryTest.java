/*
 * Logs a customer in by handing the test server's session code to the app and storing a full name,
 * then opens the drawer's History row. It checks the two listed bookings and the detail pop-up
 * each row's "view more" link opens. Only the cancelled booking's pop-up shows a cancel reason.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.toxsl.volley.toolbox.m;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import myrunner.app.activity.MainActivity;
import myrunner.app.fragment.BookingHistoryFragment;
import myrunner.app.utils.SessionManager;

/** The history lists the customer's past bookings and shows a booking's details. */
public class BookingHistoryTest extends AppTest {

    @Test
    public void listsPastBookingsAndOpensDetails() {
        // Setting the auth code before the activity is built makes MainActivity start logged in,
        // so the drawer shows its logged-in rows.
        m.a(RuntimeEnvironment.getApplication()).setAuthCode(server.session("tendai@example.com"));
        new SessionManager(RuntimeEnvironment.getApplication()).putString("fullname", "Tendai Moyo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ListView drawer = main.findViewById(R.id.drawerLV);
        // In the logged-in drawer (Home, My Bookings, History, ...) position 2 is History.
        drawer.performItemClick(null, 2, 2);
        settle();

        assertTrue(shown(main) instanceof BookingHistoryFragment);
        ListView list = main.findViewById(R.id.historyLV);
        assertEquals(2, list.getAdapter().getCount());
        // getView builds fresh row views, so row 0 is the confirmed booking and row 1 the
        // cancelled one, and clicks on them run the adapter's own listeners.
        View past = list.getAdapter().getView(0, null, list), cancelled = list.getAdapter().getView(1, null, list);
        assertTrue(texts(past).containsAll(Arrays.asList("Confirmed", "Zim Express",
                "Harare, Zimbabwe-->Bulawayo, Zimbabwe", "2 Seats booked")));
        assertTrue(texts(cancelled).containsAll(Arrays.asList("Cancelled", "Eastern Star")));

        cancelled.findViewById(R.id.viewMoreTV).performClick();
        // The detail pop-up is a dialog, so the latest dialog shown is the one just opened.
        Dialog detail = ShadowDialog.getLatestDialog();
        List<String> details = texts(detail.getWindow().getDecorView());
        assertTrue(details.toString(), details.containsAll(Arrays.asList("Fare: 15", "Type:Online",
                "1 Seats booked", "Booking by: Customer", "Cancel Reason: Plans changed")));
        detail.findViewById(R.id.okBT).performClick();
        // OK dismisses the pop-up before the second row's detail is opened.
        assertFalse(detail.isShowing());

        past.findViewById(R.id.viewMoreTV).performClick();
        details = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(details.toString(), details.contains("Fare: 25"));
        // The whole text list is searched as one string so that no line of the confirmed booking's
        // pop-up mentions a cancel reason.
        assertFalse(details.toString(), details.toString().contains("Cancel Reason"));
    }
}
