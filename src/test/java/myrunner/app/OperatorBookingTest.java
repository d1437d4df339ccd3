/*
 * Drives an operator through two bookings on the driver's bus: seats are tapped on the seat map, a
 * pick-up point is chosen from a dialog and each passenger row is filled, then the first booking
 * is paid in cash and the second online. The private helpers keep the order the screens need,
 * seats before the passenger form and the form before payment, and each one reads the fragment
 * that shown(home) gives at that moment. A helper called out of order therefore works on the wrong
 * view. The cash booking is checked again on the refreshed seat map before the second round
 * starts.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import myrunner.app.activity.OperatorMainActivity;
import myrunner.app.bus.search.BusDetailsFragment;
import myrunner.app.bus.search.PassengerInfoFragment;
import myrunner.app.data.SeatPassenger;
import myrunner.app.fragment.PaymentFragment;

/** The bus operator books picked seats for cash or online, with a pick-up point and passengers. */
public class OperatorBookingTest extends AppTest {

    /** Taps the seats at these grid positions on the shown seat map and continues to the passengers. */
    private View pickSeats(OperatorMainActivity home, String seats, int... cells) {
        View map = shown(home).getView();
        GridView grid = map.findViewById(R.id.busGV);
        // Cells are grid positions, not seat numbers: cells 0 and 1 give the label "Seats: 1, 2",
        // while cells 3 and 4 give "Seats: 3, 4".
        for (int cell : cells) {
            // getView with a null convert view builds a fresh cell, and performClick runs the same
            // click listener a tap would.
            grid.getAdapter().getView(cell, null, grid).performClick();
        }
        assertEquals(seats, ((TextView) map.findViewById(R.id.seatTV)).getText().toString());
        // Done is pressed only after the label is checked, since it moves on to the passenger form
        // the caller fills.
        map.findViewById(R.id.doneTV).performClick();
        settle();
        assertTrue(shown(home) instanceof PassengerInfoFragment);
        return shown(home).getView();
    }

    private void choosePickup(View form, int stop) {
        form.findViewById(R.id.pickupTV).performClick();
        AlertDialog stops = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = stops.getListView();
        // Both the item click and the positive button are performed, and the label is checked only
        // after both.
        list.performItemClick(list.getAdapter().getView(stop, null, list), stop, stop);
        stops.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void fillPassenger(View form, int row, String name, String age) {
        // Passenger rows are the children of listLL in seat order, so row 1 is the second picked
        // seat, as the "Seat 2" age error confirms. The row index is appended to the
        // identification and phone so each passenger's values differ.
        View item = ((LinearLayout) form.findViewById(R.id.listLL)).getChildAt(row);
        ((EditText) item.findViewById(R.id.nameET)).setText(name);
        ((EditText) item.findViewById(R.id.ageET)).setText(age);
        ((EditText) item.findViewById(R.id.identificationET)).setText("63-55500" + row + "A70");
        ((EditText) item.findViewById(R.id.phoneET)).setText("+26377555000" + row);
    }

    @Test
    public void cashAndOnlineBooking() {
        OperatorMainActivity home = operatorHome("driver@example.com", "driver123");
        View form = pickSeats(home, "Seats: 1, 2", 0, 1);
        // a picked seat drawn again shows as picked; each seat carries the bus's fare
        GridView map = home.findViewById(R.id.busGV);
        ImageView picked = map.getAdapter().getView(0, null, map).findViewById(R.id.seatIV);
        assertEquals(R.mipmap.seat, shadowOf(picked.getDrawable()).getCreatedFromResId());
        ArrayList<SeatPassenger> seats = shown(home).getArguments().getParcelableArrayList("seats");
        assertEquals("25", seats.get(1).price);
        choosePickup(form, 1);
        assertEquals("Pickup Point: Kadoma Total", ((TextView) form.findViewById(R.id.pickupTV)).getText().toString());
        fillPassenger(form, 0, "Nyasha Banda", "34");
        // An age of 120 on the second row blocks the cash booking with a toast naming seat 2;
        // refilling it with 9 lets the booking through, so the check is on the value, not on a
        // missing field.
        fillPassenger(form, 1, "Tariro Banda", "120");
        form.findViewById(R.id.cashBT).performClick();
        assertEquals("Seat 2: please enter a valid passenger age", ShadowToast.getTextOfLatestToast());

        fillPassenger(form, 1, "Tariro Banda", "9");
        form.findViewById(R.id.cashBT).performClick();
        // Cash payment asks for confirmation first; this dialog is the support library
        // AlertDialog, unlike the framework one the pick-up list uses, hence the different casts.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Booking confirmed, cash received", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(home) instanceof BusDetailsFragment);

        // the new seat map shows seat 1 taken by the cash booking
        GridView grid = shown(home).getView().findViewById(R.id.busGV);
        grid.getAdapter().getView(0, null, grid).performClick();
        Dialog seat = ShadowDialog.getLatestDialog();
        // Values in the seat dialog begin with a space, so the expected strings keep it.
        assertEquals(" Nyasha Banda", ((TextView) seat.findViewById(R.id.PssangerName)).getText().toString());
        assertEquals(" Confirmed", ((TextView) seat.findViewById(R.id.paymentTv)).getText().toString());
        seat.findViewById(R.id.cancelIV).performClick();

        form = pickSeats(home, "Seats: 3, 4", 3, 4);
        choosePickup(form, 0);
        fillPassenger(form, 0, "Kuda Moyo", "40");
        fillPassenger(form, 1, "Rufaro Moyo", "38");
        // Online payment creates the booking first: the payment page loads pay/ followed by the id
        // of the last booking the test server recorded.
        form.findViewById(R.id.onlinePayment).performClick();
        settle();
        assertTrue(shown(home) instanceof PaymentFragment);
        WebView page = shown(home).getView().findViewById(R.id.webWB);
        assertEquals(server.baseUrl() + "pay/" + server.lastBookingId(), shadowOf(page).getLastLoadedUrl());
    }
}
