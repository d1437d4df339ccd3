/*
 * Checks the operator's fare history screen, opened from the second drawer item of
 * OperatorMainActivity after operatorHome logs in. The first test reads the seeded totals and
 * seven day rows. It then adds an expense after an empty amount is refused, corrects it from the
 * day's expense amount, and stops the server to see that a further expense ends in the timeout
 * dialog. The second test logs in as a booth user, picks the fourth bus from the bus dialog, and
 * checks a bus whose run spans two days.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import myrunner.app.activity.OperatorMainActivity;
import myrunner.app.bus.search.FareHistoryFragment;

/** Fare totals and daily expenses of a bus; expenses added and corrected; a range bus. */
public class FareHistoryTest extends AppTest {

    private View fareHistory(OperatorMainActivity home) {
        ListView drawer = home.findViewById(R.id.drawerLV);
        // The drawer's row view is passed with position and id 1. The fragment's root view that is
        // returned is read again by later assertions after each change.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        settle();
        assertTrue(shown(home) instanceof FareHistoryFragment);
        return shown(home).getView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Each call builds a new row view from the adapter, so it reflects the adapter's current data
     * after an expense changes.
     */
    private static View day(View screen, int row) {
        ListView days = screen.findViewById(R.id.expensesLV);
        return days.getAdapter().getView(row, null, days);
    }

    private void submitExpense(String amount, String description) {
        // This uses the latest dialog, which must be the expense dialog opened just before.
        // settle() runs so that the reply is applied before the next assertion.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.addAmountEt)).setText(amount);
        ((EditText) dialog.findViewById(R.id.expensesET)).setText(description);
        dialog.findViewById(R.id.submitTV).performClick();
        settle();
    }

    @Test
    public void totalsAndExpenses() {
        View screen = fareHistory(operatorHome("driver@example.com", "driver123"));
        // today on bus 1: one seat sold for $25 cash, $10 of tolls
        assertEquals("$ 15", text(screen, R.id.fare_curr_amount_TV));
        // These are the parts of the $ 15 above: 25 received minus 10 of expenses.
        assertEquals("$ 25", text(screen, R.id.amountReceivedTV));
        assertEquals("$ 10", text(screen, R.id.expensesTV));
        assertEquals("1", text(screen, R.id.seat_sold_cashTV));
        // There are seven day rows, and row 0 is today: short weekday, ISO date, that day's
        // expenses and the add button.
        assertEquals(7, ((ListView) screen.findViewById(R.id.expensesLV)).getAdapter().getCount());
        String today = LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
        assertEquals("[" + today + ", " + LocalDate.now() + ", $ 10, Add expense]", texts(day(screen, 0)).toString());

        day(screen, 0).findViewById(R.id.addExpensesBT).performClick();
        submitExpense("", "Oil");
        assertEquals("Please enter the amount", ShadowToast.getTextOfLatestToast());
        // 30 added to the existing 10 gives 40, and the total becomes 25 - 40 = -15.
        submitExpense("30", "Oil");
        assertEquals("Expense added", ShadowToast.getTextOfLatestToast());
        assertEquals("$ 40", text(screen, R.id.expensesTV));
        assertEquals("$ -15", text(screen, R.id.totalTV));
        assertEquals("$ 40", text(day(screen, 0), R.id.expenseTV));

        // Tapping the day's amount opens the expense for correction. Replacing the 30 with 20
        // gives 10 + 20 = 30.
        day(screen, 0).findViewById(R.id.expenseTV).performClick();
        submitExpense("20", "Oil and water");
        assertEquals("Expense updated", ShadowToast.getTextOfLatestToast());
        assertEquals("$ 30", text(screen, R.id.expensesTV));
        assertEquals("$ 30", text(day(screen, 0), R.id.expenseTV));

        // with the stand-in down, a new expense is not dropped in silence: the retry dialog holds it
        server.stop();
        // With the server stopped the submit gets no answer, so the latest dialog must show the
        // slow-connection timeout text.
        day(screen, 0).findViewById(R.id.addExpensesBT).performClick();
        submitExpense("5", "Water");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(screen.getContext().getString(R.string.request_timeout_slow_connection)));
    }

    @Test
    public void rangeBusByRange() {
        View screen = fareHistory(operatorHome("booth@example.com", "booth123"));
        // For this user the screen first asks for a bus. Row 3 is checked by its label and then
        // clicked with its own view, position and id.
        AlertDialog buses = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = buses.getListView();
        assertEquals("Falls Night Liner ( Harare  -  Victoria Falls )", texts(list.getAdapter().getView(3, null, list)).get(0));
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        settle();
        // the overnight bus (type 2) runs from today to tomorrow: two days of 12 seats, no date row
        assertEquals(View.GONE, screen.findViewById(R.id.dateLL).getVisibility());
        // Two days of 12 seats give 24, and there is one expense row per day, with tomorrow's date
        // in row 1.
        assertEquals("24", text(screen, R.id.fare_seats_number_TV));
        assertEquals(2, ((ListView) screen.findViewById(R.id.expensesLV)).getAdapter().getCount());
        assertEquals(LocalDate.now().plusDays(1).toString(), text(day(screen, 1), R.id.dateTV));
    }
}
