/*
 * Drives the booth operator's home through its bus list, a search pop-up with From and To city
 * pickers and a day picker, and a tapped bus's details. The search pop-up and the pickers are
 * separate dialogs, each found as the latest dialog right after the tap that opens it. The test
 * also checks that Back reloads the full list. It checks that a drawer row opened over the bus
 * details leaves a single fragment, so Back lands on the search list.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import myrunner.app.activity.OperatorMainActivity;
import myrunner.app.bus.search.BusDetailsFragment;
import myrunner.app.bus.search.BusSearchFragment;

/** The booth operator's bus list, a city-to-city search with a date, a tapped bus's seat map, Back. */
public class BoothOperatorTest extends AppTest {

    /**
     * Collects the adapter's items themselves rather than row views, so the filtered result can be
     * compared as one string.
     */
    private static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** Taps a city field of the search pop-up and returns the city list of the picker it opens. */
    private static ListView picker(Dialog search, int field) {
        // The picker opens as its own dialog, so its city list is read from the latest dialog, not
        // from the search pop-up.
        search.findViewById(field).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.cityList);
    }

    @Test
    public void searchAndOpenBus() {
        OperatorMainActivity home = operatorHome("booth@example.com", "booth123");
        ListView buses = home.findViewById(R.id.busLV);
        // Before any search, the list holds all five buses, each labelled with its name and its
        // two cities.
        assertEquals(5, buses.getAdapter().getCount());
        assertEquals("Zim Express ( Harare  -  Bulawayo )", buses.getAdapter().getItem(0));

        shadowOf(home).clickMenuItem(R.id.search);
        Dialog search = ShadowDialog.getLatestDialog();
        TextView from = search.findViewById(R.id.fromTV), to = search.findViewById(R.id.toTV);
        ListView cities = picker(search, R.id.fromTV);
        // The From picker has no header, so position 2 is a plain city row (here Harare).
        assertEquals(0, cities.getHeaderViewsCount());
        cities.performItemClick(null, 2, 2);
        assertEquals("Harare, Zimbabwe", from.getText().toString());

        cities = picker(search, R.id.toTV);
        // The To picker gets one header row; clicking it fills in the same city already chosen as
        // From.
        assertEquals(1, cities.getHeaderViewsCount());
        cities.getAdapter().getView(0, null, cities).performClick();
        assertEquals("Harare, Zimbabwe", to.getText().toString());
        search.findViewById(R.id.searchBT).performClick();
        // Searching with Harare as both ends is refused with a toast, and the pop-up stays open.
        assertEquals("The start and destination cities cannot be the same", ShadowToast.getTextOfLatestToast());

        cities = picker(search, R.id.toTV);
        EditText filter = ShadowDialog.getLatestDialog().findViewById(R.id.searchET);
        // Typing and then clearing the filter brings the header back, so an empty filter counts as
        // no filter.
        filter.setText("b");
        filter.setText("");
        assertEquals(1, cities.getHeaderViewsCount());
        filter.setText("Bul");
        // Any filter text drops the header, so position 0 is then the first match, Bulawayo.
        assertEquals(0, cities.getHeaderViewsCount());
        cities.performItemClick(null, 0, 0);
        assertEquals("Bulawayo, Zimbabwe", to.getText().toString());

        // Tomorrow is picked so the date is in the future whatever day the test runs.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        search.findViewById(R.id.dayRL).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The weekday shows as the upper-cased short day name, e.g. "Fri" becomes "FRI".
        assertEquals(new SimpleDateFormat("EEE", Locale.getDefault()).format(tomorrow.getTime()).toUpperCase(),
                ((TextView) search.findViewById(R.id.weekDayTV)).getText().toString());
        // The day field carries a lower-case suffix, so stripping letters leaves the number, e.g.
        // "5th" becomes "5".
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH) + "",
                ((TextView) search.findViewById(R.id.dayTV)).getText().toString().replaceAll("[a-z]", ""));

        search.findViewById(R.id.searchBT).performClick();
        settle();
        assertFalse(search.isShowing());
        // The search closes the pop-up and narrows the list to the two Harare–Bulawayo buses, in
        // server order.
        assertEquals("[Zim Express ( Harare  -  Bulawayo ), Midlands Shuttle ( Harare  -  Bulawayo )]", rows(buses).toString());

        // Position 1 of the filtered list is Midlands Shuttle, whose name the details screen
        // shows.
        buses.performItemClick(null, 1, 1);
        settle();
        assertTrue(shown(home) instanceof BusDetailsFragment);
        assertEquals("Midlands Shuttle", ((TextView) home.findViewById(R.id.busNameTV)).getText().toString());

        // Back loads the whole list again; a drawer row over the open bus stands alone, Back goes to the list
        home.onBackPressed();
        settle();
        // The list view is looked up again because Back rebuilds the list screen.
        buses = home.findViewById(R.id.busLV);
        assertEquals(5, buses.getAdapter().getCount());
        buses.performItemClick(null, 0, 0);
        settle();
        ListView drawer = home.findViewById(R.id.drawerLV);
        // Drawer row 4 is opened while the details of bus 0 are shown.
        drawer.performItemClick(null, 4, 4);
        settle();
        home.onBackPressed();
        settle();
        // A single child in the container means the drawer row replaced the screens below it
        // instead of stacking on them.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.container)).getChildCount());
        assertTrue(shown(home) instanceof BusSearchFragment);
    }
}
