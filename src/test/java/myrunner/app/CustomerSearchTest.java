package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import myrunner.app.data.BusData;

import myrunner.app.fragment.BusResultFragment;

/** Cities from the picker (filter, recent cities), a date, the results and their dates. */
public class CustomerSearchTest extends CustomerFlow {

    /** The recent cities the open picker shows above the cities, top first. */
    private static List<String> recent(ListView cities) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cities.getHeaderViewsCount(); i++) {
            names.add(((TextView) row(cities, i).findViewById(R.id.textview)).getText().toString());
        }
        return names;
    }

    private static List<String> buses(ListView results) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            rows.add(texts(row(results, i)).get(0) + " " + ((TextView) row(results, i).findViewById(R.id.starttimingsTV)).getText());
        }
        return rows;
    }

    @Test
    public void searchesBusesForRouteAndDate() {
        start(null);
        // a full name typed keeps its city; the picked city is the first recent city
        assertEquals(0, pickCity(R.id.fromTV, "Harare, Zimbabwe").getHeaderViewsCount());
        assertEquals("Harare, Zimbabwe", ((TextView) main.findViewById(R.id.fromTV)).getText().toString());
        ListView cities = pickCity(R.id.toTV, "bul");
        assertEquals("Bulawayo, Zimbabwe", ((TextView) main.findViewById(R.id.toTV)).getText().toString());

        // the picker lists both recent cities, newest first; typing hides them, clearing shows them once
        main.findViewById(R.id.fromTV).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        cities = picker.findViewById(R.id.cityList);
        assertEquals(Arrays.asList("Bulawayo, Zimbabwe", "Harare, Zimbabwe"), recent(cities));
        EditText filter = picker.findViewById(R.id.searchET);
        filter.setText("m");
        assertEquals(0, cities.getHeaderViewsCount());
        assertEquals(2, cities.getAdapter().getCount());
        filter.setText("");
        assertEquals(Arrays.asList("Bulawayo, Zimbabwe", "Harare, Zimbabwe"), recent(cities));

        // a recent city reused as the start city: the same city twice is refused
        row(cities, 0).performClick();
        main.findViewById(R.id.searchBT).performClick();
        assertEquals(main.getString(R.string.from_and_to_location_same), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.fromTV).performClick();
        row((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.cityList), 1).performClick();
        assertEquals("Harare, Zimbabwe", ((TextView) main.findViewById(R.id.fromTV)).getText().toString());

        // tomorrow's buses on the route, then the next day's
        pickDate(R.id.dayRL, TOMORROW);
        main.findViewById(R.id.searchBT).performClick();
        settle();
        assertTrue(shown(main) instanceof BusResultFragment);
        ListView results = main.findViewById(R.id.listLV);
        String departs = main.getString(R.string.from__to, "");
        assertEquals(Arrays.asList("Zim Express " + departs + day(TOMORROW) + ",08:00",
                "Midlands Shuttle " + departs + day(TOMORROW) + ",13:00"), buses(results));
        main.findViewById(R.id.nextDateIV).performClick();
        settle();
        LocalDate after = TOMORROW.plusDays(1);
        assertEquals(Arrays.asList("Zim Express " + departs + day(after) + ",08:00",
                "Midlands Shuttle " + departs + day(after) + ",13:00"), buses(results));

        // a bus tapped while the day before's search is on its way keeps the day it was listed for
        main.findViewById(R.id.prevDateIV).performClick();
        openBus(results, 0, 1);
        assertEquals(after.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault())),
                ((TextView) main.findViewById(R.id.dateTV)).getText().toString());
        // then a bus without pick-up points carries no stop of the bus before
        main.onBackPressed();
        settle();
        openBus(results, 1, 0);
        assertEquals("", ((BusData) shown(main).getArguments().getParcelable("busData")).selectedStopId);
        main.onBackPressed();
        settle();

        // in the results' date picker a past day is refused and today is searched
        pickDate(R.id.dateTV, LocalDate.now().minusDays(1));
        assertEquals(main.getString(R.string.past_date), ShadowToast.getTextOfLatestToast());
        pickDate(R.id.dateTV, LocalDate.now());
        assertEquals("Zim Express " + departs + day(LocalDate.now()) + ",08:00", buses(results).get(0));
    }
}
