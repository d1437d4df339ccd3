/*
 * Shows fare and expense figures for one bus: amounts taken and received, expenses, seat counts
 * and a per-day expense list. onCreate picks the bus: for role_id 3 it requests the bus list, and
 * once that reply is parsed a picker dialog sets busId, busType and the dates, while other roles
 * read these values from the session. Bus type 2 queries a start-to-end range and hides the date
 * row; other types query from a single start date that the user can change with a date picker.
 * Every reply comes back through onResponse, which dispatches on route and action to fill the text
 * views or rebuild the shared days list behind dayAdapter.
 */
package myrunner.app.bus.search;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import myrunner.app.R;
import myrunner.app.activity.OperatorMainActivity;
import myrunner.app.adapter.ExpenseAdapter;
import myrunner.app.data.BusData;
import myrunner.app.data.DayExpenseData;
import myrunner.app.fragment.BaseFragment;
import myrunner.app.utils.AppConstants;
import myrunner.app.utils.NestedListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FareHistoryFragment extends BaseFragment {
	/**
	 * Set in onViewCreated and returned again by onCreateView, so the view tree is inflated only
	 * once.
	 */
	private View rootView;
	private TextView fareDayText, expensesText, seatSoldCashText, seatSoldOnlineText, amountReceivedText, totalText,
			fareExpenseCostText, fareAmountReceivedText, fareCurrAmountText, fareSeatsNumberText, fareSeatsBookedText,
			fareSeatsPendingText;
	private Dialog expenseDialog;
	private LinearLayout dateLayout;
	private NestedListView expensesListView;
	private ExpenseAdapter dayAdapter;
	/**
	 * Shared with ExpenseAdapter: the weekly reply clears and refills this same list and then
	 * notifies the adapter, so the list object must not be replaced.
	 */
	ArrayList<DayExpenseData> days = new ArrayList<DayExpenseData>();
	/**
	 * All three values are concatenated into every fetch URL, so they must be set before any fetch
	 * method runs.
	 */
	String busId, startDate, endDate;
	int busType;
	/**
	 * currentPage is the next page to request and grows by one on each successful bus-list reply;
	 * fetchBusList sends only while currentPage <= pageSize, and pageSize is updated from each
	 * reply.
	 */
	private int currentPage = 0;
	private int pageSize = 1;

	private ArrayList<BusData> buses = new ArrayList<BusData>();

	/**
	 * Fills the bus selection dialog with the loaded buses
	 * <p/>
	 * 
	 * @param builder the dialog builder to fill
	 */
	private void fillBusPicker(AlertDialog.Builder builder) {
		// Labels follow the buses list order, so the tapped index in the adapter callback maps
		// straight to buses.get(which).
		ArrayList<String> busLabels = new ArrayList<String>();
		busLabels.clear();
		for (int i = 0; i < buses.size(); i++)
			busLabels.add(buses.get(i).title + " ( " + buses.get(i).fromCity + "  -  "
					+ buses.get(i).toCity + " )");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				R.layout.list_item_booth, R.id.itemtextTV, busLabels);
		// Cancelling the picker starts OperatorMainActivity, so the screen is never left with no
		// bus chosen.
		builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openOperatorMain();
				dialog.dismiss();
			}
		});
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen bus supplies every value the fetch methods read; bus_type is also
				// saved to the session, where the expense add and update replies read it to choose
				// which refresh to send.
				busId = "" + buses.get(which).id;
				busType = Integer.parseInt(buses.get(which).busType);
				activity.session.putInt("bus_type", busType);
				// Only the text before the first comma is kept, so a value "A,B" becomes "A".
				startDate = buses.get(which).startTime.split(",")[0];
				endDate = buses.get(which).endTime.split(",")[0];

				if (busType == 2) {
					dateLayout.setVisibility(View.GONE);
					fetchFareHistoryInRange();
					fetchWeeklyExpensesInRange();
				} else {
					dateLayout.setVisibility(View.VISIBLE);
					fetchFareHistory();
					fetchWeeklyExpenses();
				}
				// For role 3, initViews skipped creating the adapter, so it is created here once
				// busId is known, just after the requests are sent.
				dayAdapter = new ExpenseAdapter(activity, days, busId, FareHistoryFragment.this);
				expensesListView.setAdapter(dayAdapter);
			}
		});
	}

	/**
	 * Shows the date picker
	 */
	private void showDatePicker(final TextView text) {
		// The picker opens on today's date.
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.datepicker,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						Calendar calender1 = Calendar.getInstance();
						calender1.set(Calendar.YEAR, year);
						calender1.set(Calendar.MONTH, monthOfYear);
						calender1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						// The formatted "dd-MMM" text becomes startDate, so requests after a pick
						// carry a day and a short month name with no year. They use the
						// single-date fetches, which match the date row being visible only for
						// types other than 2.
						fareDayText.setText(activity.formatDate(calender1.getTime(), "dd-MMM"));
						startDate = fareDayText.getText().toString().trim();
						fetchFareHistory();
						fetchWeeklyExpenses();
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	/**
	 * Init views
	 */
	private void initViews() {
		// Sets the page limit to 0; with currentPage still 0, fetchBusList would still send page
		// 0.
		pageSize = 0;
		expensesListView = (NestedListView) rootView.findViewById(R.id.expensesLV);
		fareCurrAmountText = (TextView) rootView.findViewById(R.id.fare_curr_amount_TV);
		seatSoldCashText = (TextView) rootView.findViewById(R.id.seat_sold_cashTV);
		seatSoldOnlineText = (TextView) rootView.findViewById(R.id.seat_sold_onlineTV);
		expensesText = (TextView) rootView.findViewById(R.id.expensesTV);
		amountReceivedText = (TextView) rootView.findViewById(R.id.amountReceivedTV);
		totalText = (TextView) rootView.findViewById(R.id.totalTV);
		dateLayout = (LinearLayout) rootView.findViewById(R.id.dateLL);
		fareAmountReceivedText = (TextView) rootView.findViewById(R.id.fare_amount_received_TV);
		fareExpenseCostText = (TextView) rootView.findViewById(R.id.fare_expense_cost_TV);
		fareSeatsPendingText = (TextView) rootView.findViewById(R.id.fare_seats_pending_TV);
		fareSeatsBookedText = (TextView) rootView.findViewById(R.id.fare_seats_booked_TV);
		fareDayText = (TextView) rootView.findViewById(R.id.fare_day_TV);
		fareSeatsNumberText = (TextView) rootView.findViewById(R.id.fare_seats_number_TV);
		// Role 3 gets its adapter in the bus picker instead, after a bus is chosen.
		if (activity.session.getInt("role_id") != 3) {
			dayAdapter = new ExpenseAdapter(activity, days, busId, FareHistoryFragment.this);
			expensesListView.setAdapter(dayAdapter);
		}

		// busType comes from the session in onCreate; for role 3 the picker sets it again.
		if (busType == 2)
			dateLayout.setVisibility(View.GONE);
		else
			dateLayout.setVisibility(View.VISIBLE);
		fareDayText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDatePicker(fareDayText);
			}
		});
	}

	/**
	 * Fetches the next page of the bus list
	 */
	private void fetchBusList() {
		// Example: when a reply sets pageSize to 2 and currentPage has become 1, another call is
		// allowed; once currentPage reaches 3 nothing more is sent.
		if (currentPage <= pageSize) {
			activity.volleyHelper.sendRequest("api/bus/bus-list?page=" + currentPage, null, this);
		}
	}

	/**
	 * Opens the operator main page
	 */
	private void openOperatorMain() {
		Intent operatorIntent = new Intent(activity, OperatorMainActivity.class);
		startActivity(operatorIntent);
	}

	@Override
	public void onResponse(String route, String action, boolean success, JSONObject data) {
		super.onResponse(route, action, success, data);

		if (route.equals("bus") && action.equals("bus-list")) {
			if (success) {
				// The list is cleared on each reply, so it holds only the latest page, never an
				// accumulation of pages.
				buses.clear();
				try {
					// The page counter advances before parsing, so it stays advanced even if a key
					// below is missing.
					currentPage = currentPage + 1;
					pageSize = data.getInt("pageSize");
					JSONArray busesArray = data.getJSONArray("list");
					for (int i = 0; i < busesArray.length(); i++) {
						BusData busData = new BusData(Parcel.obtain());
						JSONObject busObj = busesArray.getJSONObject(i);
						busData.id = busObj.getInt("bus_id");
						busData.title = busObj.getString("bus_name");
						// City names keep only the text before the first comma.
						busData.fromCity = busObj.getJSONObject("detail").getString("from_city")
								.split(",")[0];
						busData.toCity = busObj.getJSONObject("detail").getString("to_city")
								.split(",")[0];
						busData.busType = busObj.getString("bus_type");
						busData.startTime = busObj.getJSONObject("detail").getString("start_time");
						busData.endTime = busObj.getJSONObject("detail").getString("end_time");
						buses.add(busData);
					}

					// The picker is shown only after every entry parses; getInt and getString
					// throw when a key is missing, which skips to the catch with no dialog shown.
					showBusSelection();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				showToast(getString(R.string.no_bus_found));
			}
		}

		else if (route.equals("bus") && action.equals("fare-history")) {
			if (success) {
				JSONObject list = data.optJSONObject("deatil");
				String current_amt = list.optString("current_amt");
				String amt_rcd = list.optString("amt_rcd");
				String total_exp = list.optString("total_exp");
				String seat_pending = list.optString("seat_pending");
				String seat_booked = list.optString("seat_booked");
				String total_seat = list.optString("total_seat");
				String seat_online = list.optString("seat_online");
				String seat_cash = list.optString("seat_cash");

				// Each amount gets a "$ " prefix and is written to two views, one on the fare card
				// and one in the summary.
				fareCurrAmountText.setText("$ " + current_amt);
				totalText.setText("$ " + current_amt);
				fareExpenseCostText.setText("$ " + total_exp);
				expensesText.setText("$ " + total_exp);
				fareAmountReceivedText.setText("$ " + amt_rcd);
				amountReceivedText.setText("$ " + amt_rcd);
				fareSeatsBookedText.setText(seat_booked);
				fareSeatsNumberText.setText(total_seat);
				fareSeatsPendingText.setText(seat_pending);
				seatSoldOnlineText.setText(seat_online);
				seatSoldCashText.setText(seat_cash);
			} else
				showToast("" + data.optString("error"));
		}

		// Request is to add the expense
		else if (route.equals("expense") && action.equals("add")) {
			// After an expense is added, fare history is fetched again (range or single date,
			// chosen by bus_type in the session) so the totals include it; the weekly list is not
			// fetched again here.
			if (success) {
				expenseDialog.dismiss();
				showToast("" + data.optString("message"));
				if (activity.session.getInt("bus_type") == 2)
					fetchFareHistoryInRange();
				else
					fetchFareHistory();
			} else
				showToast("" + data.optString("error"));
		}
		// Request for updating the expense
		else if (action.equals("update") && route.equals("expense")) {
			// Same refresh as after an add, so the totals reflect the edited expense.
			if (success) {
				expenseDialog.dismiss();
				showToast("" + data.optString("message"));
				if (activity.session.getInt("bus_type") == 2)
					fetchFareHistoryInRange();
				else
					fetchFareHistory();
			} else
				activity.showToast(data.optString("error"));
		} else if (action.equals("weekly") && route.equals("expense")) {
			if (success) {

				// The shared list is cleared and refilled in place, keeping the adapter's
				// reference valid.
				days.clear();
				JSONObject expenseObject = data.optJSONObject("list");
				JSONArray expenseList = expenseObject.optJSONArray("days");
				for (int i = 0; i < expenseList.length(); i++) {
					JSONObject expenseDataObj = expenseList.optJSONObject(i);
					DayExpenseData dayData = new DayExpenseData(Parcel.obtain());
					dayData.expenses = expenseDataObj.optInt("expenses");
					dayData.date = expenseDataObj.optString("date");
					dayData.day = expenseDataObj.optString("day");
					days.add(dayData);
				}
				dayAdapter.notifyDataSetChanged();
			} else
				activity.showToast(data.optString("error"));
		}
	}

	/**
	 * Fetch fare history for specified date range
	 */
	public void fetchFareHistoryInRange() {
		// The range form sends both start_date and end_date; it is used for bus type 2.
		requestManager.sendRequest("api/bus/fare-history?bus_id=" + busId + "&start_date=" + startDate
				+ "&end_date=" + endDate, null, this);
	}

	/**
	 * Fetch expense history for specified date range
	 */
	public void fetchWeeklyExpensesInRange() {
		requestManager.sendRequest("api/expense/weekly?bus_id=" + busId + "&start_date=" + startDate
				+ "&end_date=" + endDate, null, this);
	}

	/**
	 * Fetch weekly expenses from the start date
	 */
	public void fetchWeeklyExpenses() {
		// The single-date forms send only start_date.
		requestManager.sendRequest("api/expense/weekly?bus_id=" + busId + "&start_date=" + startDate, null,
				this);
	}

	/**
	 * Fetches the fare history from the start date
	 */
	public void fetchFareHistory() {
		requestManager.sendRequest("api/bus/fare-history?bus_id=" + busId + "&start_date=" + startDate,
				null, this);
	}

	/**
	 * Show the bus selection
	 */
	public void showBusSelection() {
		// A new dialog is built on each successful bus-list reply, from the current buses list.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(activity.getString(R.string.plz_select_bus));
		fillBusPicker(builder);
		builder.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		activity.setupActionBar("Fare History", false);

		// For role 3 these session values are later replaced by the bus picked in the dialog.
		busId = activity.session.getString(AppConstants.operatorBusIdKey);
		busType = activity.session.getInt("bus_type");

		if (activity.session.getInt("role_id") == 3)
			fetchBusList();
		else {

			startDate = activity.session.getString("start_date");
			endDate = activity.session.getString("end_date");
			// Only the part before the first comma of each stored date is sent to the server.
			startDate = startDate.split(",")[0];
			endDate = endDate.split(",")[0];
			if (busType == 2) {
				fetchFareHistoryInRange();
				fetchWeeklyExpensesInRange();

			} else {
				fetchFareHistory();
				fetchWeeklyExpenses();
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView != null) {
			return rootView;
		}

		return inflater.inflate(R.layout.fragment_fare_history, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up/Home starts OperatorMainActivity instead of passing the item to the default
			// handling.
			openOperatorMain();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// rootView must be set before initViews, because every view lookup there reads it.
		rootView = view;
		initViews();
		super.onViewCreated(view, savedInstanceState);
	}
}
