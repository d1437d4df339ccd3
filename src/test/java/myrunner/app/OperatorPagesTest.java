/*
 * Walks the operator drawer pages for both roles: bus reviews and passengers, the profile, the
 * contact form, the about text and logout. After opening reviews or passengers, a booth operator
 * first chooses a bus in a chooser dialog, while the driver goes straight to its own bus, so
 * pickBus is only called for the booth. The profile and contact checks cover blank-input toasts
 * before any save or send. Logout is shown on the server by the old auth code going from accepted
 * to refused.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.toxsl.volley.toolbox.m;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import myrunner.app.activity.MainActivity;
import myrunner.app.activity.OperatorMainActivity;
import myrunner.app.bus.search.BusDetailsFragment;

/** The operator's bus reviews and passengers, profile, contact, about and logout. */
public class OperatorPagesTest extends AppTest {

    /**
     * Drawer rows used here: 2 reviews, 3 passengers, 4 contact, 5 about, 6 logout.
     */
    private void openRow(OperatorMainActivity home, int row) {
        ListView drawer = home.findViewById(R.id.drawerLV);
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        settle();
    }

    /** Picks a bus in the chooser that a booth operator gets first. */
    private void pickBus(int index) {
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first entry's label joins the bus name with its route in parentheses; it is checked
        // each time the chooser opens.
        assertEquals("Zim Express ( Harare  -  Bulawayo )", chooser.getListView().getAdapter().getItem(0));
        // A null view is passed, and the position chooses the bus.
        chooser.getListView().performItemClick(null, index, index);
        settle();
    }

    /** The texts of one row of a list on the screen. */
    private static List<String> row(OperatorMainActivity home, int list, int position) {
        ListView view = home.findViewById(list);
        // A fresh row view is built from the adapter for this position and its texts collected, so
        // the row need not be on screen.
        return texts(view.getAdapter().getView(position, null, view));
    }

    @Test
    public void busReviewsAndPassengers() {
        OperatorMainActivity booth = operatorHome("booth@example.com", "booth123");
        openRow(booth, 2);
        // Bus 2 in the chooser has no reviews, so the empty label shows; bus 0 below has one.
        pickBus(2);
        TextView empty = booth.findViewById(R.id.emptyTV);
        assertEquals("No reviews found yet", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
        openRow(booth, 2);
        pickBus(0);
        assertEquals(1, ((ListView) booth.findViewById(R.id.bus_review_list_LV)).getCount());
        assertTrue(row(booth, R.id.bus_review_list_LV, 0).containsAll(List.of("Tendai Moyo", "Comfortable and on time.")));
        openRow(booth, 3);
        pickBus(0);
        // Bus 0 has two passengers; the first row's texts include seat 3, the payment kind and the
        // status.
        assertEquals(2, ((ListView) booth.findViewById(R.id.listLV)).getCount());
        assertTrue(row(booth, R.id.listLV, 0).containsAll(List.of("3", "Tendai Moyo", "Harare Roadport", "Online", "Confirmed")));

        OperatorMainActivity driver = operatorHome("driver@example.com", "driver123");
        // The driver's pages open with no chooser and show the same review and passenger count as
        // bus 0 above.
        openRow(driver, 2);
        assertEquals("Comfortable and on time.", row(driver, R.id.bus_review_list_LV, 0).get(1));
        openRow(driver, 3);
        assertEquals(2, ((ListView) driver.findViewById(R.id.listLV)).getCount());
        assertTrue(row(driver, R.id.listLV, 1).containsAll(List.of("10", "Blessing Dube", "Cash")));
    }

    @Test
    public void profileLoadsAndUpdates() {
        OperatorMainActivity booth = operatorHome("booth@example.com", "booth123");
        booth.findViewById(R.id.profile_go_TV).performClick();
        settle();
        EditText name = booth.findViewById(R.id.nameET), address = booth.findViewById(R.id.addressET);
        assertEquals("Rudo Chikwanha", name.getText().toString());
        assertEquals("772000111", ((EditText) booth.findViewById(R.id.PhoneET)).getText().toString());
        assertEquals("1985-3-2", ((TextView) booth.findViewById(R.id.dobTV)).getText().toString());
        assertEquals("Roadport booth 4", address.getText().toString());
        assertEquals(R.id.femaleRB, ((RadioGroup) booth.findViewById(R.id.genderRG)).getCheckedRadioButtonId());
        // Profile fields load disabled; the edit menu item enables them and a successful update
        // disables them again.
        assertFalse(name.isEnabled());

        shadowOf(booth).clickMenuItem(R.id.edit_profile);
        assertTrue(name.isEnabled());
        // A name of only a space is refused with a toast before any update.
        name.setText(" ");
        shadowOf(booth).clickMenuItem(R.id.update);
        assertEquals("Please enter the name", ShadowToast.getTextOfLatestToast());
        name.setText("Rudo Chikwanha-Moyo");
        address.setText("Roadport booth 7");
        shadowOf(booth).clickMenuItem(R.id.update);
        settle();
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        assertFalse(name.isEnabled());

        // Reopening the profile loads it again, so the new name and address were saved, and the
        // gender survives an update that did not change it.
        booth.findViewById(R.id.profile_go_TV).performClick();
        settle();
        assertEquals("Rudo Chikwanha-Moyo", ((EditText) booth.findViewById(R.id.nameET)).getText().toString());
        assertEquals("Roadport booth 7", ((EditText) booth.findViewById(R.id.addressET)).getText().toString());
        assertEquals(R.id.femaleRB, ((RadioGroup) booth.findViewById(R.id.genderRG)).getCheckedRadioButtonId());
    }

    @Test
    public void contactAboutAndLogout() throws Exception {
        OperatorMainActivity driver = operatorHome("driver@example.com", "driver123");
        openRow(driver, 4);
        EditText message = driver.findViewById(R.id.messageET);
        assertEquals("Farai Ncube", ((EditText) driver.findViewById(R.id.nameET)).getText().toString());
        assertEquals("driver@example.com", ((EditText) driver.findViewById(R.id.emailET)).getText().toString());
        // A message of only spaces is refused before any request, so the test server records
        // nothing.
        message.setText("  ");
        driver.findViewById(R.id.submitBT).performClick();
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        assertTrue(server.messages().isEmpty());
        message.setText("The back door of bus 1 sticks.");
        driver.findViewById(R.id.submitBT).performClick();
        settle();
        List<JSONObject> messages = server.messages();
        assertEquals(1, messages.size());
        // The sent message carries the driver's contact number and user id 3 alongside the text.
        assertEquals("773000222", messages.get(0).optString("contact_no"));
        assertEquals("The back door of bus 1 sticks.", messages.get(0).optString("message"));
        assertEquals(3, messages.get(0).optInt("user_id"));
        assertEquals("Thank you for contacting us, we will get back to you soon", ShadowToast.getTextOfLatestToast());
        // After sending, the contact page gives way to the driver's bus details.
        assertTrue(shown(driver) instanceof BusDetailsFragment);

        openRow(driver, 5);
        assertTrue(((TextView) driver.findViewById(R.id.text)).getText().toString().startsWith("We run comfortable intercity coaches"));

        // The auth code is read before logout, since after logout getToken gives null, as the home
        // test checks for the booth.
        String code = m.a(RuntimeEnvironment.getApplication()).getToken();
        assertEquals(200, check(code));
        openRow(driver, 6);
        assertEquals(MainActivity.class.getName(), shadowOf(driver).getNextStartedActivity().getComponent().getClassName());
        // The same code is refused with 401 after logout, so logging out also ends the session on
        // the server.
        assertEquals(401, check(code));
    }

    /** The HTTP status of api/user/view with this auth code. */
    private int check(String code) throws Exception {
        // getResponseCode sends the GET request and waits for its status; no body is read.
        HttpURLConnection check = (HttpURLConnection) new URL(server.baseUrl() + "api/user/view").openConnection();
        check.setRequestProperty("Authorization", "Bearer " + code);
        return check.getResponseCode();
    }
}
