/*
 * Lists one row per day with its date and total expense, and lets the user add or edit an expense
 * in a dialog. A row's button or amount opens showAddDialog, and its submit listener checks the
 * two fields and sends an add or update request through the activity's volleyHelper, with this
 * adapter as the callback. onResponse then has the fare history fragment reload fares and weekly
 * expenses, and keeps the id from a successful add for later updates. The dialog and its input
 * fields are adapter fields, so only the most recent dialog can be reached.
 */
package myrunner.app.adapter;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.toxsl.volley.toolbox.RequestParams;
import com.toxsl.volley.toolbox.l;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;
import myrunner.app.bus.search.FareHistoryFragment;
import myrunner.app.data.DayExpenseData;

import org.json.JSONObject;

public class ExpenseAdapter extends ArrayAdapter<DayExpenseData> implements l {
    private String busId;
    private ArrayList<DayExpenseData> expenses;
    /**
     * Holds the detail id from the latest successful add response, and updateExpense puts it in
     * its URL. It stays 0 until an add succeeds.
     */
    private int expenseId;
    private BaseActivity activity;
    /**
     * Replaced on every showAddDialog call, and addExpense dismisses whichever dialog is current.
     */
    private Dialog dialog;
    private FareHistoryFragment fareHistoryFragment;

    TextView submitView;
    ImageView cancelView;
    EditText amountEdit;
    EditText descriptionEdit;

    public ExpenseAdapter(BaseActivity activity, ArrayList<DayExpenseData> expenses, String busId, FareHistoryFragment fareHistoryFragment) {
        // Resource id 0 is passed because getView inflates the row layout itself.
        super(activity, 0, expenses);
        this.expenses = expenses;
        this.fareHistoryFragment = fareHistoryFragment;
        this.busId = busId;
        this.activity = activity;
    }

    private View createView(ViewGroup parent) {
        return activity.getLayoutInflater().inflate(R.layout.single_day, parent, false);
    }

    private void bindView(int position, View view) {
        TextView dayTV = (TextView) view.findViewById(R.id.dayTV);
        TextView expenseTV = (TextView) view.findViewById(R.id.expenseTV);
        TextView dateTV = (TextView) view.findViewById(R.id.dateTV);
        Button addExpensesBT = (Button) view.findViewById(R.id.addExpensesBT);
        DayExpenseData data = expenses.get(position);
        dayTV.setText(data.day);
        expenseTV.setText("$ " + data.expenses);
        dateTV.setText(data.date);
        // The row position is stored on the button so a recycled button reads the item it is
        // currently bound to. The button opens the dialog in add mode (type 1); the day's amount
        // opens it in update mode for the last added expense.
        addExpensesBT.setTag(position);
        addExpensesBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                DayExpenseData data = expenses.get(position);
                showAddDialog(1, data.date);
            }
        });
        expenseTV.setOnClickListener(new ExpenseClickListener(data.date, 2) {
            @Override
            public void onClick(View v) {
                showAddDialog(type, date);
            }
        });
    }

    /**
     * Carries a date and a type into anonymous subclasses that override onClick, since this base
     * onClick does nothing.
     */
    class ExpenseClickListener implements View.OnClickListener {
        String date;
        int type;

        ExpenseClickListener(String date, int type) {
            this.date = date;
            this.type = type;
        }

        @Override
        public void onClick(View v) {

        }
    }

    private void showAddDialog(final int type, final String date) {
        dialog = new Dialog(activity);
        // The title feature must be turned off before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.add_expenses);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        amountEdit = (EditText) dialog.findViewById(R.id.addAmountEt);
        descriptionEdit = (EditText) dialog.findViewById(R.id.expensesET);
        submitView = (TextView) dialog.findViewById(R.id.submitTV);
        cancelView = (ImageView) dialog.findViewById(R.id.cancelIV);
        submitView.setTag(date);
        submitView.setTag(type);


        // type 1 adds a new expense, any other value updates the last added one
        submitView.setOnClickListener(new ExpenseClickListener(date, type) {
            @Override
            public void onClick(View v) {
                String amount = amountEdit.getText().toString();
                String description = descriptionEdit.getText().toString();
                if (type == 1) {
                    addExpense(amount, description, date);
                } else
                    updateExpense(amount, description, date);
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Checks the amount before the description, so with both empty only the amount toast appears.
     * Unlike addExpense it keeps the dialog open and sends no date.
     */
    final void updateExpense(String amountV, String description, String date) {
        if (amountV.isEmpty()) {
            activity.showToast(activity.getString(R.string.please_enter_the_amount));
        } else if (description.isEmpty()) {
            activity.showToast(activity.getString(R.string.Please_enter_the_expenses));
        } else {
            RequestParams params = new RequestParams();
            params.a("Expense[amount]", amountV);
            params.a("Expense[description]", description);
            params.a("Expense[bus_id]", busId);
            activity.volleyHelper.sendRequest("api/expense/update?id=" + expenseId, params, this);
        }
    }

    final void addExpense(String amountV, String description, String date) {
        if (amountV.isEmpty()) {
            activity.showToast(activity.getString(R.string.please_enter_the_amount));
        } else if (description.isEmpty()) {
            activity.showToast(activity.getString(R.string.Please_enter_the_expenses));
        } else {
            // The dialog closes before the request is sent, so a failed add leaves no dialog open
            // to retry from.
            dialog.dismiss();
            RequestParams params = new RequestParams();
            params.a("Expense[amount]", amountV);
            params.a("Expense[description]", description);
            params.a("Expense[bus_id]", busId);
            params.a("Expense[date]", date);
            activity.volleyHelper.sendRequest("api/expense/add", params, this);
        }

    }

    @Override
    public void a(VolleyError error, Request r) {
        activity.handleRequestError(error, r);
    }

    @Override
    public void onResponse(String category, String action, boolean success, JSONObject response) {
        if (category.equals("expense") && action.equals("add")) {
            if (success) {
                // Session bus_type 2 selects the ranged fetches; any other value selects the plain
                // ones.
                if (activity.session.getInt("bus_type") == 2) {
                    fareHistoryFragment.fetchFareHistoryInRange();
                    fareHistoryFragment.fetchWeeklyExpensesInRange();
                } else {
                    fareHistoryFragment.fetchFareHistory();
                    fareHistoryFragment.fetchWeeklyExpenses();
                }
                activity.showToast("" + response.optString("message"));
                // The id read from the detail object is what a later update of this day's amount
                // targets.
                expenseId = response.optJSONObject("detail").optInt("id");
            } else {
                activity.showToast("" + response.optString("error"));
            }
        } else if (action.equals("update") && category.equals("expense")) {
            if (success) {
                if (activity.session.getInt("bus_type") == 2) {
                    fareHistoryFragment.fetchFareHistoryInRange();
                    fareHistoryFragment.fetchWeeklyExpensesInRange();
                } else {
                    fareHistoryFragment.fetchFareHistory();
                    fareHistoryFragment.fetchWeeklyExpenses();
                }
                activity.showToast("" + response.optString("message"));
            } else {
                activity.showToast(response.optString("error"));
            }
        }
    }

    @Override
    public void g_() {

    }

    @Override
    public void f_() {

    }

    @Override
    public int getCount() {

        return expenses.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and bindView resets all its texts and listeners on every
        // call.
        if (convertView == null)
            convertView = createView(parent);
        bindView(position, convertView);
        return convertView;
    }
}
