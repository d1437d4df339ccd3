/*
 * Tests the customer's My bookings screen on MainActivity for a seeded user. Direct HTTP calls to
 * the test server check what the app changed there. The first test takes the confirmed booking
 * through ticket view, download after a storage permission, rating and cancellation, and the
 * pending booking to its payment page. seatThreeFree reads the seat layout before and after the
 * cancel. The second test opens tracking, posts driver locations with the driver's session code,
 * and checks the map marker after a poll and after a pause and resume of the kept controller.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.toxsl.volley.toolbox.m;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Scanner;

import myrunner.app.activity.MainActivity;
import myrunner.app.fragment.BookingHistoryFragment;
import myrunner.app.fragment.BusTrackFragment;
import myrunner.app.fragment.PaymentFragment;
import myrunner.app.fragment.TicketViewFragment;
import myrunner.app.utils.SessionManager;

/** My bookings: ticket, download, rating, payment, cancel with its policy, and bus tracking. */
public class MyBookingsTest extends AppTest {

    /**
     * Kept so that the tracking test can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity loggedIn() {
        // Both the auth code and the fullname entry are stored before the activity is built, so it
        // starts with them.
        m.a(RuntimeEnvironment.getApplication()).setAuthCode(server.session("tendai@example.com"));
        new SessionManager(RuntimeEnvironment.getApplication()).putString("fullname", "Tendai Moyo");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Opens My bookings from the drawer; the seed's upcoming bookings: #3 (confirmed) and #4 (pending). */
    private ListView openBookings(MainActivity main) {
        ((ListView) main.findViewById(R.id.drawerLV)).performItemClick(null, 1, 1);
        // The drawer click is by position only, with a null view. The size check makes every
        // caller fail early if the seeded list differs.
        settle();
        ListView list = main.findViewById(R.id.listLV);
        assertEquals(2, list.getAdapter().getCount());
        return list;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A call to the stand-in as another app makes it: GET when form is null, else a form POST. */
    private JSONObject call(String path, String authCode, String form) throws Exception {
        // Bearer authorization is added only when a code is given. Writing the form makes the
        // request a POST. The \A delimiter reads the whole body as one token, which must be a JSON
        // object or parsing throws.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        if (authCode != null) {
            c.setRequestProperty("Authorization", "Bearer " + authCode);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next());
        }
    }

    /** Whether seat 3 of bus 1 is free on booking #3's travel day, by the stand-in's seat layout. */
    private boolean seatThreeFree() throws Exception {
        // Asks for bus 1's layout two days from now, with the Booking[...] brackets URL-encoded.
        // is_available 1 means the seat is free. If seat 3 is missing, the test fails instead of
        // treating the seat as taken.
        JSONArray cells = call("api/bus/layout?Booking%5Bbus_id%5D=1&Booking%5Bdate%5D=" + LocalDate.now().plusDays(2),
                null, null).getJSONArray("list");
        for (int i = 0; i < cells.length(); i++) {
            if (cells.getJSONObject(i).getInt("seat_no") == 3) {
                return cells.getJSONObject(i).getInt("is_available") == 1;
            }
        }
        throw new AssertionError("no seat 3");
    }

    @Test
    public void ticketDownloadRatingPaymentAndCancel() throws Exception {
        MainActivity main = loggedIn();
        ListView list = openBookings(main);
        // Row 0 is the confirmed booking and row 1 the pending one, following the order that
        // openBookings returns.
        View confirmed = row(list, 0), pending = row(list, 1);
        assertTrue(texts(confirmed).containsAll(Arrays.asList("Confirmed", "Zim Express", "Seats No:3",
                "Pick Up: Harare Roadport", "View ticket", "Rate", "Cancel")));
        assertTrue(texts(pending).containsAll(Arrays.asList("Pending", "Falls Night Liner", "Seats No:1,2", "Pay now")));

        // view ticket: its passengers
        confirmed.findViewById(R.id.viewTicket).performClick();
        settle();
        assertTrue(shown(main) instanceof TicketViewFragment);
        assertTrue(texts(main.findViewById(R.id.container)).contains("Ticket No: TK000003"));
        ListView passengers = main.findViewById(R.id.passengersDetailNLV);
        // There is one passenger row, for the single seat 3.
        assertEquals(1, passengers.getAdapter().getCount());
        assertTrue(texts(row(passengers, 0)).containsAll(Arrays.asList("Seat No: 3 ", "Tendai Moyo")));

        // download: the storage permission is asked first, then the ticket file is saved
        list = openBookings(main);
        // The first tap only requests WRITE_EXTERNAL_STORAGE. After the grant, a second tap starts
        // the download.
        row(list, 0).findViewById(R.id.downloadTicketTV).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(list, 0).findViewById(R.id.downloadTicketTV).performClick();
        File ticket = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "myRunnerTicket_Zim Express.pdf");
        // The loop idles the main looper every 10 ms until a toast starts with "Ticket saved" and
        // fails after 10 seconds. String.valueOf turns a missing toast into "null" instead of
        // throwing.
        for (long end = System.currentTimeMillis() + 10000; !String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Ticket saved"); Thread.sleep(10)) {
            assertTrue("no download toast", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Ticket saved to " + ticket.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The saved file is read back and must begin with the ticket number.
        assertTrue(new String(Files.readAllBytes(ticket.toPath()), StandardCharsets.UTF_8).startsWith("Bus ticket TK000003"));

        // rating: a review is required, then the stand-in keeps it and the row offers no rating again
        row(list, 0).findViewById(R.id.addReviewTV).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.ratingRB)).setRating(4);
        // A rating with no review is refused and the dialog stays open. Once sent, the server's
        // first review for bus 1 must hold both the text and the 4 stars, and a freshly built row
        // 0 hides Rate.
        rating.findViewById(R.id.okBT).performClick();
        assertEquals(main.getString(R.string.plz_enetr_review), ShadowToast.getTextOfLatestToast());
        ((EditText) rating.findViewById(R.id.reviewET)).setText("Smooth ride");
        rating.findViewById(R.id.okBT).performClick();
        settle();
        assertEquals("Thank you for your review", ShadowToast.getTextOfLatestToast());
        assertFalse(rating.isShowing());
        JSONObject review = call("api/bus/reviews?bus_id=1", null, null).getJSONArray("list").getJSONObject(0);
        assertEquals("Smooth ride", review.getString("review"));
        assertEquals(4.0, review.getDouble("rate"), 0);
        list = main.findViewById(R.id.listLV);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.addReviewTV).getVisibility());

        // paying the pending booking opens the payment page at the stand-in's pay_url
        row(list, 1).findViewById(R.id.payTV).performClick();
        settle();
        assertTrue(shown(main) instanceof PaymentFragment);
        // The WebView must load the pay URL that the server gave for booking 4.
        assertEquals(server.baseUrl() + "pay/4", shadowOf((WebView) main.findViewById(R.id.webWB)).getLastLoadedUrl());

        // cancel: an empty reason is refused, the policy page opens, a reason frees the seat
        list = openBookings(main);
        // Seat 3 is taken before the cancel and must be free after it, which ties the cancellation
        // to the seat layout.
        assertFalse(seatThreeFree());
        row(list, 0).findViewById(R.id.bookingCancel).performClick();
        Dialog cancel = ShadowDialog.getLatestDialog();
        // An empty reason keeps the dialog open. The policy link opens a second dialog, whose
        // texts are checked in order and which is closed with its own OK before the reason is
        // typed.
        cancel.findViewById(R.id.yesTV).performClick();
        assertEquals(main.getString(R.string.plz_enetr_reason), ShadowToast.getTextOfLatestToast());
        assertTrue(cancel.isShowing());
        cancel.findViewById(R.id.policesTV).performClick();
        settle();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Cancellation policy", "Bookings can be cancelled until the travel date. The seats are"
                + " released at once; refunds of online payments take up to 7 days.", "OK"), texts(policy.getWindow().getDecorView()));
        policy.findViewById(R.id.OkBT).performClick();
        ((EditText) cancel.findViewById(R.id.reasonET)).setText("Trip postponed");
        cancel.findViewById(R.id.yesTV).performClick();
        // A successful cancel closes the dialog and returns to the booking history.
        settle();
        assertEquals("Booking cancelled, the seats are free again", ShadowToast.getTextOfLatestToast());
        assertFalse(cancel.isShowing());
        assertTrue(shown(main) instanceof BookingHistoryFragment);
        assertTrue(seatThreeFree());
    }

    private GoogleMap map(BusTrackFragment track) {
        // getMapAsync's callback fills a one-element array. The method returns null if the
        // callback has not run before it returns.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) track.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        return map[0];
    }

    private Marker busMarker(BusTrackFragment track) {
        // Returns the marker titled "Bus". If there is none, the test fails.
        for (Marker marker : map(track).getMarkers()) {
            if (marker.getTitle().equals("Bus")) {
                return marker;
            }
        }
        throw new AssertionError("no bus marker");
    }

    @Test
    public void trackBusShowsItsPositionAndPollsAgainAfterAPause() throws Exception {
        MainActivity main = loggedIn();
        row(openBookings(main), 0).findViewById(R.id.trackBusTV).performClick();
        settle();
        BusTrackFragment track = (BusTrackFragment) shown(main);
        // before the bus reports a position: the camera shows the route's start, and share has nothing to send
        assertEquals(-17.8292, map(track).getCameraPosition().target.latitude, 1e-9);
        main.findViewById(R.id.shareLocBT).performClick();
        assertEquals("Location not found", ShadowToast.getTextOfLatestToast());

        // The driver's session code authorises the post. Idling the main looper for 20 seconds
        // lets the screen poll again, after which the Bus marker must be at the posted point.
        String driver = server.session("driver@example.com");
        call("api/bus/location", driver, "Bus[lat]=-18.3333&Bus[long]=29.9153&bus_id=1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        settle();
        LatLng at = busMarker(track).getPosition();
        assertEquals(-18.3333, at.latitude, 1e-9);
        assertEquals(29.9153, at.longitude, 1e-9);

        // The second position is posted while the screen is paused. The marker shows it after
        // resume, so the screen fetches the location again when it comes back.
        controller.pause();
        call("api/bus/location", driver, "Bus[lat]=-19.4560&Bus[long]=29.8140&bus_id=1");
        controller.resume();
        settle();
        at = busMarker(track).getPosition();
        assertEquals(-19.4560, at.latitude, 1e-9);
        assertEquals(29.8140, at.longitude, 1e-9);
    }
}
