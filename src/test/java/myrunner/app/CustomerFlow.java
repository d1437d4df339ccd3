package myrunner.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.toxsl.volley.toolbox.m;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import myrunner.app.activity.MainActivity;
import myrunner.app.data.Seat;
import myrunner.app.utils.SessionManager;

/** The customer's steps on the search, results and seat screens, clicked as a user does them. */
abstract class CustomerFlow extends AppTest {

    static final LocalDate TOMORROW = LocalDate.now().plusDays(1);

    protected MainActivity main;
    protected ActivityController<MainActivity> controller;

    /** Opens the customer home, logged in as the user with this email, or logged out for null. */
    protected void start(String email) {
        if (email != null) {
            m.a(RuntimeEnvironment.getApplication()).setAuthCode(server.session(email));
            new SessionManager(RuntimeEnvironment.getApplication()).putString("email", email);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        settle();
    }

    /** Opens the city picker of the view, types the filter and picks the first city listed. */
    protected ListView pickCity(int viewId, String typed) {
        main.findViewById(viewId).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.searchET)).setText(typed);
        ListView cities = picker.findViewById(R.id.cityList);
        cities.performItemClick(null, cities.getHeaderViewsCount(), 0);
        return cities;
    }

    /** Clicks the view that opens a date picker and sets the date there. */
    protected void pickDate(int viewId, LocalDate date) {
        main.findViewById(viewId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Searches tomorrow's buses between the two cities (typed filters) and gives the result list. */
    protected ListView searchTomorrow(String from, String to) {
        pickCity(R.id.fromTV, from);
        pickCity(R.id.toTV, to);
        pickDate(R.id.dayRL, TOMORROW);
        main.findViewById(R.id.searchBT).performClick();
        settle();
        return main.findViewById(R.id.listLV);
    }

    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a bus in the results and, for a bus with pick-up points, picks the stop and confirms. */
    protected void openBus(ListView results, int position, int stop) {
        Dialog before = ShadowDialog.getLatestDialog();
        row(results, position).performClick();
        if (ShadowDialog.getLatestDialog() != before) {
            AlertDialog stops = (AlertDialog) ShadowDialog.getLatestDialog();
            stops.getListView().performItemClick(null, stop, stop);
            stops.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle();
    }

    /** Taps the seat with this number on the seat grid. */
    protected void tapSeat(int number) {
        GridView grid = main.findViewById(R.id.busGV);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Seat) grid.getAdapter().getItem(i)).seatNo == number) {
                grid.getAdapter().getView(i, null, grid).performClick();
                return;
            }
        }
        throw new AssertionError("No seat " + number);
    }

    static String day(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("dd-MMM", Locale.US));
    }
}
