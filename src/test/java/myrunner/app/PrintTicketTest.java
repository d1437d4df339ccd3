/*
 * Opens the print screen for booking 5 as the driver and checks the ticket header, its single
 * passenger row, and that one click on the print button sends exactly one job. Robolectric has no
 * print service, so the shadow class below stands in for PrintManager.print for this test class,
 * and its static job list is the only record of what was printed.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.toxsl.volley.toolbox.m;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import myrunner.app.activity.PrintTicketActivity;

/** The print screen shows a booking's ticket with its passengers and sends one print job. */
@Config(shadows = PrintTicketTest.CountingPrintManager.class)
public class PrintTicketTest extends AppTest {

    /** Robolectric has no print service: counts the print jobs sent instead. */
    @Implements(PrintManager.class)
    public static class CountingPrintManager {
        /**
         * Static, since Robolectric creates the shadow and the test reads it through the class; it
         * outlives a single test, hence the clear at the start.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            return null;
        }
    }

    @Test
    public void showsPassengersAndPrints() {
        CountingPrintManager.jobs.clear();
        // The driver's session code is stored before the activity is built, because the screen
        // makes its requests during setup.
        m.a(RuntimeEnvironment.getApplication()).setAuthCode(server.session("driver@example.com"));
        PrintTicketActivity print = Robolectric.buildActivity(PrintTicketActivity.class,
                new Intent().putExtra("bookingId", "5")).setup().get();
        settle();

        String ticket = ((TextView) print.findViewById(R.id.ticketInfoTV)).getText().toString();
        // The booking id is zero-padded to six digits in the ticket number: 5 becomes TK000005.
        // Only the first three lines are fixed; the rest of the ticket is not checked.
        assertTrue(ticket, ticket.startsWith("Ticket No: TK000005\nFrom City: Harare, Zimbabwe\nTo City: Bulawayo, Zimbabwe"));
        ListView passengers = print.findViewById(R.id.ticketLV);
        assertEquals(1, passengers.getAdapter().getCount());
        View row = passengers.getAdapter().getView(0, null, passengers);
        // The seat label keeps a trailing space.
        assertEquals("Seat No: 10 ", ((TextView) row.findViewById(R.id.seatNoTV)).getText().toString());
        assertEquals("Blessing Dube", ((TextView) row.findViewById(R.id.nameTV)).getText().toString());

        print.findViewById(R.id.printBT).performClick();
        // The job is named after the ticket number.
        assertEquals("[Ticket TK000005]", CountingPrintManager.jobs.toString());
    }
}
