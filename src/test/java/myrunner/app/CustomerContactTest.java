/*
 * Opens the customer home logged out and taps drawer rows by position: 1 is Contact Us and 2 is
 * About Us. It checks that a malformed e-mail blocks the contact message, and that a valid one
 * reaches the test server once and returns to the bus search. It also checks the About Us text.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import myrunner.app.activity.MainActivity;
import myrunner.app.fragment.AboutUsFragment;
import myrunner.app.fragment.BusSearchFragment;
import myrunner.app.fragment.ContactUsFragment;

/** Contact us and about us from the logged-out drawer. */
public class CustomerContactTest extends AppTest {

    /**
     * The position is used both as the row position and as its id in the click.
     */
    private MainActivity openRow(int row) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.drawerLV)).performItemClick(null, row, row);
        settle();
        return main;
    }

    private static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    @Test
    public void contactUsSendsTheMessage() {
        MainActivity main = openRow(1);
        assertTrue(shown(main) instanceof ContactUsFragment);
        type(main, R.id.nameET, "Farai Ncube");
        type(main, R.id.emailET, "farai@example");
        type(main, R.id.phoneET, "+263774445556");
        type(main, R.id.messageET, "Is there a bus to Mutare on Sundays?");
        main.findViewById(R.id.submitBT).performClick();
        // "farai@example" has no dot after the "@", is refused on the device, and leaves the
        // server's message list empty.
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        assertTrue(server.messages().isEmpty());

        type(main, R.id.emailET, "farai@example.com");
        main.findViewById(R.id.submitBT).performClick();
        settle();
        List<JSONObject> messages = server.messages();
        // Exactly one message arrives, carrying the corrected e-mail and the typed text.
        assertEquals(1, messages.size());
        assertEquals("farai@example.com", messages.get(0).optString("email"));
        assertEquals("Is there a bus to Mutare on Sundays?", messages.get(0).optString("message"));
        assertEquals("Thank you for contacting us, we will get back to you soon", ShadowToast.getTextOfLatestToast());
        // After the thank-you toast, the home goes back to the bus search.
        assertTrue(shown(main) instanceof BusSearchFragment);
    }

    @Test
    public void aboutUsShowsThePage() {
        MainActivity main = openRow(2);
        assertTrue(shown(main) instanceof AboutUsFragment);
        assertEquals("We run comfortable intercity coaches across Zimbabwe. Book a seat in minutes, pay online or at the booth.",
                ((TextView) main.findViewById(R.id.text)).getText().toString().trim());
    }
}
