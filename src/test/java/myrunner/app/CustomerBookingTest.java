/*
 * Runs a customer through a bus's details and seat booking on top of the shared flow helpers for
 * searching, opening a bus and tapping seats. It parcels the arguments of the shown screen and
 * reads them back to check the bus and chosen seats survive. It checks seat, amenity and review
 * views. It books two seats to pay later, sent to login first while logged out, and one seat to
 * pay now. The pay-now path is completed by editing the server's booking record and replaying the
 * payment page's redirect into the web view client.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import myrunner.app.activity.LogInSignUpActivity;
import myrunner.app.data.BusData;
import myrunner.app.data.SeatPassenger;
import myrunner.app.fragment.BookingsFragment;
import myrunner.app.fragment.BusDetailsFragment;
import myrunner.app.fragment.PassengerDetailsFragment;
import stub.api.ApiServer;

/** A bus's seats, amenities and reviews; booking seats to pay later or now. */
public class CustomerBookingTest extends CustomerFlow {

    /**
     * Reads the text of a TextView in the main activity.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Fills passenger row "row" with values built from its index, e.g. row 1 gets age "31", ID
     * "63-555001A70" and phone "+263775550001".
     */
    private void fillPassenger(View form, int row, String name) {
        View item = ((LinearLayout) form.findViewById(R.id.listLL)).getChildAt(row);
        ((EditText) item.findViewById(R.id.nameET)).setText(name);
        ((EditText) item.findViewById(R.id.ageET)).setText("3" + row);
        ((EditText) item.findViewById(R.id.identificationET)).setText("63-55500" + row + "A70");
        ((EditText) item.findViewById(R.id.phoneET)).setText("+26377555000" + row);
    }

    /** Test code alone completes a payment: it confirms the stand-in's booking record as paid online. */
    @SuppressWarnings("unchecked")
    private void payOnline(int bookingId) throws Exception {
        // The booking list is a private field of ApiServer, so reflection opens it for editing.
        Field field = ApiServer.class.getDeclaredField("bookings");
        field.setAccessible(true);
        // Holds the server object's monitor while changing the records it serves.
        synchronized (server) {
            for (JSONObject booking : (List<JSONObject>) field.get(server)) {
                if (booking.getInt("id") == bookingId) {
                    // JSONObject.put returns the same object, so both fields are set on the
                    // matching booking in one chain.
                    booking.put("state", "Confirmed").put("payment_method", "Online");
                }
            }
        }
    }

    /** The arguments of the shown screen, written to a parcel and read back as a saved state would be. */
    private Bundle parcelledArguments() {
        // Writing and then reading from position 0 runs the same marshalling a saved state would,
        // so a field the Parcelable code skips comes back empty.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(shown(main).getArguments());
        parcel.setDataPosition(0);
        // BusData's class loader lets the bundle rebuild the app's Parcelable classes.
        Bundle arguments = parcel.readBundle(BusData.class.getClassLoader());
        parcel.recycle();
        return arguments;
    }

    /** The bus handed to the details screen and the seats handed to the passenger screen survive a parcel. */
    @Test
    public void busAndSeatsSurviveAParcel() {
        start("tendai@example.com");
        openBus(searchTomorrow("Harare", "bul"), 0, 1);
        // The bus read back keeps its stops, its chosen stop id and both city titles.
        BusData bus = parcelledArguments().getParcelable("busData");
        assertEquals("Zim Express", bus.title);
        assertEquals(3, bus.stoppages.size());
        assertEquals("Kadoma Total", bus.stoppages.get(1).location);
        assertEquals(bus.stoppages.get(1).stopId, bus.selectedStopId);
        assertEquals("Harare, Zimbabwe", bus.fromCityInfo.title);
        assertEquals("Bulawayo, Zimbabwe", bus.toCityInfo.title);

        // Seats 1 and 2 are selected before the grid cell is drawn again below.
        tapSeat(1);
        tapSeat(2);
        // a selected seat drawn again shows as selected
        GridView grid = main.findViewById(R.id.busGV);
        ImageView seat = grid.getAdapter().getView(0, null, grid).findViewById(R.id.seatIV);
        assertEquals(R.mipmap.seat, shadowOf(seat.getDrawable()).getCreatedFromResId());
        // Done passes the chosen seats and the bus on to the passenger screen as arguments.
        main.findViewById(R.id.doneTV).performClick();
        settle();
        assertTrue(shown(main) instanceof PassengerDetailsFragment);
        ArrayList<SeatPassenger> seats = parcelledArguments().getParcelableArrayList("seats");
        assertEquals(Arrays.asList(1, 2), Arrays.asList(seats.get(0).seatNo, seats.get(1).seatNo));
        assertEquals("25", seats.get(1).price); // each seat carries its own fare
        assertEquals("Bulawayo, Zimbabwe", ((BusData) parcelledArguments().getParcelable("busData")).toCityInfo.title);
    }

    @Test
    public void busDetailsShowSeatsAmenitiesAndReviews() {
        // A null start leaves the customer logged out, so Done later routes through the login
        // screen.
        start(null);
        row(searchTomorrow("Harare", "bul"), 0).performClick();
        // Tapping the bus row first asks for a pick-up stop; stop 1 is chosen and confirmed.
        AlertDialog stops = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, stops.getListView().getCount());
        assertEquals("Kadoma Total", stops.getListView().getItemAtPosition(1));
        stops.getListView().performItemClick(null, 1, 1);
        stops.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shown(main) instanceof BusDetailsFragment);
        assertEquals("Zim Express", text(R.id.busNameTV));
        assertEquals(TOMORROW.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault())), text(R.id.dateTV));
        // Both the start and end times fall on tomorrow's day label, e.g. "Sat,08:00 to
        // Sat,13:30".
        assertEquals(day(TOMORROW) + ",08:00 to " + day(TOMORROW) + ",13:30", text(R.id.timingsTV));

        // seats: 8 rows of 5 cells; the back row is sold at the counter only
        assertEquals(40, ((GridView) main.findViewById(R.id.busGV)).getAdapter().getCount());
        // Seat 31 is refused for online booking, with a toast.
        tapSeat(31);
        assertEquals(main.getString(R.string.seat_not_available_for_online), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.amenitiesTV).performClick();
        settle();
        ListView amenities = main.findViewById(R.id.listLV);
        assertEquals(4, amenities.getAdapter().getCount());
        assertEquals(Arrays.asList("Wi-Fi", "Air conditioning"), texts(amenities).subList(0, 2));

        main.findViewById(R.id.reviewsTV).performClick();
        settle();
        View review = row((ListView) main.findViewById(R.id.listLV), 0);
        assertTrue(texts(review).containsAll(Arrays.asList("Tendai Moyo", "Comfortable and on time.")));
        // A delta of 0 asks for exactly 4.5 stars.
        assertEquals(4.5, ((RatingBar) review.findViewById(R.id.ratingRB)).getRating(), 0);
    }

    @Test
    public void bookingPayLaterThenPayNow() throws Exception {
        start(null);
        openBus(searchTomorrow("Harare", "bul"), 0, 1);
        // The seventh tap is refused with the six-seat toast, so seats 1 to 6 stay chosen.
        for (int seat = 1; seat <= 7; seat++) {
            tapSeat(seat);
        }
        assertEquals(main.getString(R.string.max_6_seat), ShadowToast.getTextOfLatestToast());
        assertEquals("Seats: 1, 2, 3, 4, 5, 6", text(R.id.seatTV));
        // Tapping seats 3 to 6 again unselects them, leaving seats 1 and 2: 2 × 25 gives "$ 50".
        for (int seat = 3; seat <= 6; seat++) {
            tapSeat(seat);
        }
        assertEquals("$ 50", text(R.id.amountTV));

        // logged out: the login screen comes first and returns to the seats
        main.findViewById(R.id.doneTV).performClick();
        // Logged out, Done starts the login screen instead of the passenger screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LogInSignUpActivity.class.getName(), intent.getComponent().getClassName());
        LogInSignUpActivity login = Robolectric.buildActivity(LogInSignUpActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.emailET)).setText("tendai@example.com");
        ((EditText) login.findViewById(R.id.passwordET)).setText("tendai123");
        login.findViewById(R.id.loginBT).performClick();
        settle();
        // After a good login the login screen finishes itself, so a second Done on the seats goes
        // on to the passenger form.
        assertTrue(login.isFinishing());
        main.findViewById(R.id.doneTV).performClick();
        settle();
        View form = shown(main).getView();
        // The logged-in customer's e-mail is pre-filled on the passenger form.
        assertEquals("tendai@example.com", ((EditText) form.findViewById(R.id.emailET)).getText().toString());

        // a passenger without a name is refused; pay later books and shows the pending booking
        fillPassenger(form, 0, "Nyasha Banda");
        form.findViewById(R.id.payLaterBT).performClick();
        // Only row 0 is filled, so the check fails on the second passenger, reported as "Seat 2".
        assertEquals("Seat 2: please enter the passenger name", ShadowToast.getTextOfLatestToast());
        fillPassenger(form, 1, "Tariro Banda");
        form.findViewById(R.id.payLaterBT).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shown(main) instanceof BookingsFragment);
        ListView bookings = main.findViewById(R.id.listLV);
        // The new pending booking is row 2, after the customer's two earlier bookings, and shows
        // the chosen pick-up stop.
        assertTrue(texts(row(bookings, 2)).containsAll(Arrays.asList("Pending", "Zim Express", "Seats No:1,2", "Pick Up: Kadoma Total")));

        // pay now opens the payment page; once paid, its success page leads to My bookings
        start("tendai@example.com");
        openBus(searchTomorrow("Harare", "bul"), 0, 0);
        tapSeat(3);
        main.findViewById(R.id.doneTV).performClick();
        settle();
        form = shown(main).getView();
        fillPassenger(form, 0, "Kuda Moyo");
        form.findViewById(R.id.payNowBT).performClick();
        settle();
        WebView page = main.findViewById(R.id.webWB);
        // The payment page is the server's base URL plus "pay/" and the booking id.
        String payUrl = server.baseUrl() + "pay/" + server.lastBookingId();
        assertEquals(payUrl, shadowOf(page).getLastLoadedUrl());
        payOnline(server.lastBookingId());
        // The payment page answers with a redirect; not following it leaves the target in the
        // Location header.
        HttpURLConnection load = (HttpURLConnection) new URL(payUrl).openConnection();
        load.setInstanceFollowRedirects(false);
        // The redirect target is handed to the web view's client as if the page had navigated
        // there.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, load.getHeaderField("Location"));
        assertEquals("payment successful", ShadowToast.getTextOfLatestToast());
        // the app goes to the background at once; the bookings open when it comes back
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Idling three seconds while stopped and again after resuming lets delayed work run both
        // while the app is away and once it is back.
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
        assertTrue(shown(main) instanceof BookingsFragment);
        // The paid booking appears as row 3 and is shown as confirmed.
        assertTrue(texts(row((ListView) main.findViewById(R.id.listLV), 3)).containsAll(Arrays.asList("Confirmed", "Seats No:3")));
    }
}
