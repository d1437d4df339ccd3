/*
 * Checks the customer drawer's rows logged out and logged in, by reading the text of every row
 * view and tapping rows by label. Logged in, it opens My Bookings, History and the header's
 * profile. It puts a passenger screen on the back stack by hand to check the leave-booking
 * question. It checks that a drawer row opened over a leftover back stack stands alone. The logout
 * test sets a server session, logs out and checks that the token is gone and the server refuses
 * the old code. It then checks the restarted home shows the logged-out drawer with its header
 * hidden.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.toxsl.volley.toolbox.m;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import myrunner.app.activity.LogInSignUpActivity;
import myrunner.app.activity.MainActivity;
import myrunner.app.data.BusData;
import myrunner.app.data.City;
import myrunner.app.data.SeatPassenger;
import myrunner.app.fragment.BusSearchFragment;
import myrunner.app.fragment.ContactUsFragment;
import myrunner.app.fragment.PassengerDetailsFragment;
import myrunner.app.fragment.ProfileFragment;

/** The customer drawer, its header, back on a booking screen, and logout. */
public class CustomerDrawerTest extends AppTest {

    /**
     * The logged-out drawer offers only these three rows, in this order.
     */
    private static final List<String> LOGGED_OUT = Arrays.asList("Login", "Contact Us", "About Us");

    /**
     * Builds a new home each time so the drawer reflects the current login state.
     */
    private MainActivity home() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return home;
    }

    /**
     * Each row view may hold several texts, and all are added in order, so the list stands for the
     * whole drawer.
     */
    private static List<String> rows(MainActivity home) {
        ListView drawer = home.findViewById(R.id.drawerLV);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows.addAll(texts(drawer.getAdapter().getView(i, null, drawer)));
        }
        return rows;
    }

    private void open(MainActivity home, String row) {
        // Looking the row up by its label keeps taps right for both drawers; a missing label gives
        // -1.
        int position = rows(home).indexOf(row);
        ((ListView) home.findViewById(R.id.drawerLV)).performItemClick(null, position, position);
        settle();
    }

    /**
     * The button click posts its work, so idling the main looper lets it finish before the next
     * check.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerRowsHeaderAndBackOnBooking() {
        MainActivity home = home();
        assertEquals(LOGGED_OUT, rows(home));
        // Login starts a separate activity instead of swapping a fragment.
        open(home, "Login");
        assertEquals(LogInSignUpActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        open(home, "Contact Us");
        assertTrue(shown(home) instanceof ContactUsFragment);
        open(home, "About Us");
        assertTrue(texts(shown(home).getView()).get(0).startsWith("We run comfortable intercity coaches"));
        // Back from About Us returns to the bus search.
        home.onBackPressed();
        settle();
        assertTrue(shown(home) instanceof BusSearchFragment);

        m.a(home).setAuthCode(server.session("tendai@example.com"));
        // A home built after setting the auth code shows the six logged-in rows.
        home = home();
        assertEquals(Arrays.asList("Home", "My Bookings", "History", "Contact Us", "About Us", "Logout"), rows(home));
        open(home, "My Bookings");
        assertEquals(2, ((ListView) shown(home).getView().findViewById(R.id.listLV)).getAdapter().getCount());
        open(home, "History");
        assertEquals(2, ((ListView) shown(home).getView().findViewById(R.id.historyLV)).getAdapter().getCount());
        // Tapping the header opens the profile, filled with the customer's name.
        home.findViewById(R.id.headLL).performClick();
        settle();
        assertEquals("Tendai Moyo", ((EditText) shown(home).getView().findViewById(R.id.nameET)).getText().toString());

        // a booking screen, put in the container the way SeatSelectionFragment.openSummary does
        BusData bus = new BusData(Parcel.obtain());
        bus.fromCityInfo = new City(Parcel.obtain());
        bus.fromCityInfo.title = "Harare, Zimbabwe";
        bus.toCityInfo = new City(Parcel.obtain());
        bus.toCityInfo.title = "Bulawayo, Zimbabwe";
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("seats", new ArrayList<>(Arrays.asList(new SeatPassenger(Parcel.obtain()))));
        bundle.putParcelable("busData", bus);
        Fragment booking = new PassengerDetailsFragment();
        booking.setArguments(bundle);
        // addToBackStack lets Back act on this screen instead of leaving it.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.container, booking).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the passenger screen asks whether to cancel the booking; No keeps the screen,
        // Yes pops back to the profile.
        home.onBackPressed();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(home.getString(R.string.are_you_sure_want_cancel_ckng)));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(home) instanceof PassengerDetailsFragment);
        home.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(home) instanceof ProfileFragment);

        // a drawer row stands alone over a left-over back stack; Back then goes home
        home.getSupportFragmentManager().beginTransaction().replace(R.id.container, new ContactUsFragment()).addToBackStack(null).commit();
        open(home, "My Bookings");
        home.onBackPressed();
        settle();
        // One child means the back stack was cleared, so Back shows the home search.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.container)).getChildCount());
        assertTrue(shown(home) instanceof BusSearchFragment);
    }

    @Test
    public void logoutEndsSessionAndShowsLoggedOutDrawer() throws Exception {
        // The code is kept so the server can be asked directly after logout.
        String code = server.session("tendai@example.com");
        m.a(RuntimeEnvironment.getApplication()).setAuthCode(code);
        MainActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.headLL).getVisibility());
        open(home, "Logout");
        assertNull(m.a(home).getToken());
        // A direct request with the old code gets 401, so logout ended the session on the server
        // too.
        HttpURLConnection check = (HttpURLConnection) new URL(server.baseUrl() + "api/user/view").openConnection();
        check.setRequestProperty("Authorization", "Bearer " + code);
        assertEquals(401, check.getResponseCode());

        // Logout restarts the home; built from that intent, it shows the logged-out rows and hides
        // the header.
        Intent next = shadowOf(home).getNextStartedActivity();
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(LOGGED_OUT, rows(fresh));
        assertEquals(View.GONE, fresh.findViewById(R.id.headLL).getVisibility());
    }
}
