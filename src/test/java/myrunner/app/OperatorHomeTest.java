/*
 * Checks that the operator home differs by role: a booth account lands on the bus search and
 * starts no service, while a driver lands on its bus details and starts LocationUpdateService for
 * bus 1. The drawer rows are walked in order, with row 6 logging out, and back presses lead to the
 * search and then to an exit prompt. A second test runs the started service by hand and feeds it a
 * GPS fix that the test server must receive.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.toxsl.volley.toolbox.m;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import myrunner.app.activity.MainActivity;
import myrunner.app.activity.OperatorMainActivity;
import myrunner.app.bus.search.BusDetailsFragment;
import myrunner.app.bus.search.BusPassengersFragment;
import myrunner.app.bus.search.BusReviewFragment;
import myrunner.app.bus.search.BusSearchFragment;
import myrunner.app.bus.search.ContactUsFragment;
import myrunner.app.bus.search.FareHistoryFragment;
import myrunner.app.bus.search.OperatorProfileFragment;
import myrunner.app.fragment.AboutUsFragment;
import myrunner.app.utils.LocationUpdateService;

/** The operator home by role, its drawer and header; the bus operator's position updates. */
public class OperatorHomeTest extends AppTest {

    /**
     * Kept as a field because both tests grant permissions and read started or stopped services on
     * the same application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void homeByRoleWithDrawer() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OperatorMainActivity booth = operatorHome("booth@example.com", "booth123");
        assertTrue(shown(booth) instanceof BusSearchFragment);
        // Even with the location permission already held, a booth home starts no service, so
        // starting it depends on the role.
        assertNull(shadowOf(app).getNextStartedService());

        ListView drawer = booth.findViewById(R.id.drawerLV);
        // Drawer rows 0 to 5 open these screens in this order; row 6, used later, is the logout.
        Class<?>[] screens = {BusSearchFragment.class, FareHistoryFragment.class, BusReviewFragment.class,
                BusPassengersFragment.class, ContactUsFragment.class, AboutUsFragment.class};
        for (int row = 0; row < screens.length; row++) {
            drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
            settle();
            assertEquals(screens[row], shown(booth).getClass());
        }
        // Back from the last drawer screen returns to the bus search rather than the screen before
        // it, and back on the search only raises the exit prompt.
        booth.onBackPressed();
        settle();
        assertTrue(shown(booth) instanceof BusSearchFragment);
        booth.onBackPressed();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(booth.getString(R.string.are_you_sure_you_want_to_exit)));
        booth.findViewById(R.id.profile_go_TV).performClick();
        settle();
        assertTrue(shown(booth) instanceof OperatorProfileFragment);
        drawer.performItemClick(drawer.getAdapter().getView(6, null, drawer), 6, 6);
        settle();
        // The booth's logout starts MainActivity, and m.a(app).getToken() gives null afterwards.
        assertEquals(MainActivity.class.getName(), shadowOf(booth).getNextStartedActivity().getComponent().getClassName());
        assertNull(m.a(app).getToken());

        OperatorMainActivity driver = operatorHome("driver@example.com", "driver123");
        assertTrue(shown(driver) instanceof BusDetailsFragment);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), service.getComponent().getClassName());
        assertEquals("1", service.getStringExtra("bus_id"));

        // the driver's logout closes the operator home, stops the position updates and leaves the customer's role
        drawer = driver.findViewById(R.id.drawerLV);
        drawer.performItemClick(drawer.getAdapter().getView(6, null, drawer), 6, 6);
        assertTrue(driver.isFinishing());
        assertEquals(LocationUpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(6, driver.session.getInt("role_id"));
    }

    @Test
    public void busPositionReachesTrack() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        operatorHome("driver@example.com", "driver123");
        // Robolectric records started services without running them, so the service is built from
        // the intent the driver's home sent, created, and given startCommand with flags 0 and
        // start id 1.
        Robolectric.buildService(LocationUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the simulated fix, and the fix is stamped with the
        // current time.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-18.5);
        here.setLongitude(30.25);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        settle();
        // The server holds the position as latitude and longitude joined by a comma: -18.5 and
        // 30.25 give "-18.5,30.25".
        assertEquals("-18.5,30.25", server.busPosition(1));
    }
}
