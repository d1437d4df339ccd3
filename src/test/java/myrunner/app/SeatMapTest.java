/*
 * Exercises the seat map of a bus: choosing its date, tracking the bus, listing amenities,
 * refreshing and acting on booked seats. Seats are reached by grid cell, where gaps count, and
 * cell 0 holds seat 1. bookUnpaidSeat posts a booking straight to the test server to create a
 * pending seat three days ahead, which the later tests find by picking that date, either before
 * the home opens or while it is paused.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import myrunner.app.activity.OperatorMainActivity;
import myrunner.app.activity.PrintTicketActivity;
import myrunner.app.bus.search.BusAmenitiesFragment;
import myrunner.app.fragment.BusTrackFragment;
import myrunner.app.fragment.PaymentFragment;

/** A bus's seat map by date, track bus, amenities; the booked seats' actions. */
public class SeatMapTest extends AppTest {

    /** Taps a cell of the seat map (cells run row by row, gaps included) and returns the dialog it opens. */
    private static Dialog tapSeat(OperatorMainActivity home, int cell) {
        GridView grid = home.findViewById(R.id.busGV);
        grid.getAdapter().getView(cell, null, grid).performClick();
        // Only the latest dialog is returned, so each tap is expected to open a new one.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void pickDate(TextView dateLabel, Calendar day) {
        dateLabel.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based like the picker's month, so it passes through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The date only applies once the positive button is pressed.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static Calendar inDays(int days) {
        Calendar day = Calendar.getInstance();
        // Days are added to the current time, so negative values give past dates.
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    @Test
    public void seatMapByDateTrackAndAmenities() {
        OperatorMainActivity home = operatorHome("booth@example.com", "booth123");
        ((ListView) home.findViewById(R.id.busLV)).performItemClick(null, 0, 0);
        settle();
        TextView date = home.findViewById(R.id.dateTV);
        assertEquals("Today", date.getText().toString());
        assertEquals(" Blessing Dube", text(tapSeat(home, 11), R.id.PssangerName));

        Locale locale = Locale.getDefault();
        // The date is picked while the default locale uses non-Latin digits, yet the label must
        // read as a Locale.US yyyy-MM-dd date; the default is restored straight after so later
        // formatting is unaffected.
        Locale.setDefault(Locale.forLanguageTag("ar-EG")); // a locale whose digits are not Latin
        pickDate(date, inDays(2));
        Locale.setDefault(locale);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(inDays(2).getTime()), date.getText().toString());
        assertEquals(" Tendai Moyo", text(tapSeat(home, 3), R.id.PssangerName));
        // A past date is refused with a toast, and both the label and the map stay on today.
        pickDate(date, inDays(-1));
        assertEquals("Please choose today or a later date", ShadowToast.getTextOfLatestToast());
        assertEquals("Today", date.getText().toString());
        assertEquals(" Blessing Dube", text(tapSeat(home, 11), R.id.PssangerName));

        home.findViewById(R.id.trackBusBT).performClick();
        settle();
        BusTrackFragment track = (BusTrackFragment) shown(home);
        final List<String> markers = new ArrayList<>();
        ((SupportMapFragment) track.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(map -> {
            for (Marker marker : map.getMarkers()) {
                markers.add(marker.getTitle());
            }
        });
        assertEquals("[From, To]", markers.toString());

        home.onBackPressed();
        settle();
        home.findViewById(R.id.amenitiesTV).performClick();
        settle();
        assertTrue(shown(home) instanceof BusAmenitiesFragment);
        ListView amenities = home.findViewById(R.id.bus_ammenities_list_LV);
        assertEquals(4, amenities.getAdapter().getCount());
        assertEquals("Wi-Fi", amenities.getAdapter().getItem(0));
    }

    /** Books seat 1 of bus 1's trip in three days at the driver's counter, unpaid, as the operator booking screen does. */
    private int bookUnpaidSeat() throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "api/booking/operator-booking").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Bearer " + server.session("driver@example.com"));
        // Passengers go as a JSON array in one form field; seat_no 1 is the seat the map shows in
        // cell 0.
        String passengers = "[{\"name\":\"Rufaro Ndlovu\",\"age\":\"30\",\"gender_id\":1,\"contact_no\":\"+263775550002\",\"seat_no\":1}]";
        try (OutputStream out = post.getOutputStream()) {
            // The body is form-encoded Booking[...] fields, with the JSON URL-encoded and the date
            // formatted in Locale.US so its digits stay Latin.
            out.write(("Booking[bus_id]=1&Booking[date]=" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(inDays(3).getTime())
                    + "&Booking[coPassengers]=" + URLEncoder.encode(passengers, "UTF-8")).getBytes("UTF-8"));
        }
        // getResponseCode sends the request; any status other than 200 fails the test here.
        assertEquals(200, post.getResponseCode());
        // The id comes from the server's record of its last booking, not from the response body.
        return server.lastBookingId();
    }

    /** The seat map refreshes again after a pause, and the timed refresh keeps the seat the operator has picked. */
    @Test
    public void refreshAfterAPauseKeepsPickedSeat() throws IOException {
        OperatorMainActivity home = operatorHome("driver@example.com", "driver123");
        pickDate(home.findViewById(R.id.dateTV), inDays(3));
        // The booking is made while the home is paused, so the pending seat can only appear
        // through the refresh after resume.
        operatorController.pause();
        bookUnpaidSeat();
        operatorController.resume();
        settle();
        assertEquals(" Pending", text(tapSeat(home, 0), R.id.paymentTv));
        // Cell 1 is a free seat, so the tap picks seat 2 instead of opening a seat dialog.
        tapSeat(home, 1);
        // Fifty seconds of the main looper's clock are run so the timed refresh fires; afterwards
        // the total bar must still show with seat 2 picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        settle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.totalRL).getVisibility());
        assertEquals("Seats: 2", ((TextView) home.findViewById(R.id.seatTV)).getText().toString());
    }

    @Test
    public void bookedSeatActions() throws IOException {
        // Here the booking exists before the home is built.
        int booking = bookUnpaidSeat();
        OperatorMainActivity home = operatorHome("driver@example.com", "driver123");
        pickDate(home.findViewById(R.id.dateTV), inDays(3));
        Dialog seat = tapSeat(home, 0);
        assertEquals(" Pending", text(seat, R.id.paymentTv));
        // A pending seat hides Print.
        assertEquals(View.GONE, seat.findViewById(R.id.PrintTV).getVisibility());
        seat.findViewById(R.id.onlineTV).performClick();
        settle();
        assertTrue(shown(home) instanceof PaymentFragment);
        WebView page = home.findViewById(R.id.webWB);
        // Online payment for an existing booking loads pay/ followed by that booking's id.
        assertEquals(server.baseUrl() + "pay/" + booking, shadowOf(page).getLastLoadedUrl());

        // Back from the payment page returns to the seat map, where the same seat is then paid in
        // cash.
        home.onBackPressed();
        settle();
        tapSeat(home, 0).findViewById(R.id.cashTV).performClick();
        settle();
        assertEquals("Cash received, booking confirmed", ShadowToast.getTextOfLatestToast());
        seat = tapSeat(home, 0);
        assertEquals(" Confirmed", text(seat, R.id.paymentTv));
        // Once confirmed, the cash action is hidden, and Print starts PrintTicketActivity with the
        // booking id as a string extra.
        assertEquals(View.GONE, seat.findViewById(R.id.cashTV).getVisibility());
        seat.findViewById(R.id.PrintTV).performClick();
        Intent print = shadowOf(home).getNextStartedActivity();
        assertEquals(PrintTicketActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("" + booking, print.getStringExtra("bookingId"));
    }
}
