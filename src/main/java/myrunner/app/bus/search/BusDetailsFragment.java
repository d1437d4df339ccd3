/*
 * Shows one bus's seat map for a booking date, keeps it current with a timed reload, and hands the
 * seats the user picks on to passenger entry. Each load, whether from onCreate, a date change or
 * the refresh loop, sends api/bus/get with busId and usually a booking_date. onResponse then
 * rebuilds busData and the shared seats list that backs the SeatAdapter grid. updateSeatSummary
 * turns seats whose isAvailable is 2 into selectedPassengers and fills the totals bar. The refresh
 * loop runs on a Handler between onViewCreated or onResume and onPause, and it skips reloads while
 * any seat is selected; booking replies either open a payment page or trigger a reload.
 */
package myrunner.app.bus.search;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.toxsl.volley.toolbox.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import myrunner.app.R;
import myrunner.app.adapter.SeatAdapter;
import myrunner.app.data.BookingInfo;
import myrunner.app.data.BusData;
import myrunner.app.data.SeatPassenger;
import myrunner.app.data.Seat;
import myrunner.app.fragment.BaseFragment;
import myrunner.app.fragment.BusTrackFragment;
import myrunner.app.fragment.PaymentFragment;
import myrunner.app.utils.ExpandableHeightGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusDetailsFragment extends BaseFragment {
    private View rootView;
    private BusData busData;
    private SeatAdapter seatAdapter;
    private ExpandableHeightGridView busGrid;
    /**
     * Grid column count. Each bus response replaces it from "col", but the grid uses it only when
     * the adapter is first created.
     */
    public int numColumns = 5;
    /**
     * The one list the SeatAdapter is built on. onResponse clears and refills it in place, so the
     * existing adapter sees the new seats after notifyDataSetChanged.
     */
    ArrayList<Seat> seats = new ArrayList<>();

    /**
     * Default bus id, which onCreate replaces when the arguments carry "bus_id". Every bus request
     * puts it in the query string.
     */
    String busId = "3";
    private RelativeLayout totalLayout;
    private TextView seatCountText;
    private TextView amountText;
    private TextView doneText;
    /**
     * Rebuilt by updateSeatSummary from seats with isAvailable 2, and replaced by a fresh empty
     * list on each bus response. Whether it is empty decides both the periodic refresh and the
     * done button.
     */
    public ArrayList<SeatPassenger> selectedPassengers = new ArrayList<>();
    Handler handler = new Handler();
    /**
     * Starts true so onResume can tell whether onViewCreated already started the loop; onPause
     * sets it back to true.
     */
    private boolean paused = true;
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!paused) {
                showInfoMessage("basefrag runnable get busdetails");
                // A refresh rebuilds the seats, so it waits while the user has seats selected.
                if (selectedPassengers.isEmpty()) {
                    refreshBus();
                }
                // Re-posting from inside the task is what keeps the loop going. Once paused, it
                // stops re-posting, and onPause also removes any run that is still pending.
                handler.postDelayed(refreshTask, refreshDelay);
            } else {
                showInfoMessage("bpaused true");
            }
        }
    };
    String lastUpdated;
    TextView busNameText;
    TextView timingsText;
    TextView seatsText;
    TextView amenitiesText;
    TextView reviewsText;
    View seatsView;
    View amenitiesView;
    View reviewsView;
    /**
     * Milliseconds between refreshes, set by startRefresh. onViewCreated passes 50000, and
     * onResume reuses the value unchanged when it restarts the loop.
     */
    long refreshDelay;
    String selectedDate;
    private Calendar selectedCalendar;
    private Calendar todayCalendar;
    private TextView dateText;
    private Button trackBusButton;
    /**
     * The "date" from the last bus response with "-" and the current year appended.
     * openPassengerInfo reformats it into busData.date.
     */
    private String responseDate;

    /**
     * A seat with a non-empty "info" array takes its booking details from the first element only.
     */
    private Seat parseSeat(JSONObject seatObj) throws JSONException {
        Seat seat = new Seat(Parcel.obtain());
        seat.id = seatObj.optInt("id");
        seat.seatNo = seatObj.optInt("seat_no");
        seat.isAvailable = seatObj.optInt("is_available");
        seat.isBooked = seatObj.optString("is_booked");
        seat.isOnline = seatObj.optString("is_online");
        // Only an is_set of exactly 1 counts as true; a missing key reads as 0.
        seat.isSet = (seatObj.optInt("is_set") == 1);

        // Seats without a non-empty info array keep whatever bookingInfo Seat starts with.
        if (seatObj.has("info") && seatObj.optJSONArray("info").length() > 0) {
            JSONObject infoObj = seatObj.optJSONArray("info").getJSONObject(0);
            BookingInfo bookingInfo = new BookingInfo(Parcel.obtain());
            bookingInfo.id = infoObj.optString("id");
            bookingInfo.name = infoObj.optString("name");
            bookingInfo.age = infoObj.optString("age");
            bookingInfo.date = infoObj.optString("date");
            bookingInfo.seatNo = infoObj.optString("seat_no");
            bookingInfo.contactNo = infoObj.optString("contact_no");
            bookingInfo.genderId = infoObj.optString("gender_id");
            bookingInfo.gender = infoObj.optString("gender");
            bookingInfo.bookingState = infoObj.optString("booking_state");
            bookingInfo.busId = infoObj.optString("bus_id");
            bookingInfo.bookingId = infoObj.optString("booking_id");

            seat.bookingInfo = bookingInfo;
        }

        return seat;
    }

    /**
     * Unlike the other loaders, this sends no booking_date. onCreate uses it when no date argument
     * was passed.
     */
    private void loadBus() {
        requestManager.sendRequest("api/bus/get?id=" + busId, null, this);
    }

    private void refreshBus() {
        RequestParams params = new RequestParams();

        // Reads the booking date back from the label. "Today", in any case, is replaced by
        // selectedCalendar formatted as yyyy-MM-dd; any other text is sent exactly as it is
        // displayed.
        String currentDate = dateText.getText().toString();
        if(currentDate.equalsIgnoreCase("Today")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // sending date to API
            params.a("booking_date", simpleDateFormat.format(selectedCalendar.getTime()));
        }else {
            params.a("booking_date", currentDate);
        }
        String bus_get_url = "api/bus/get?id="+busId;
        requestManager.sendRequest(bus_get_url, params, BusDetailsFragment.this);

    }

    private void bindViews() {
        dateText = (TextView) rootView.findViewById(R.id.dateTV);
        busNameText = (TextView) rootView.findViewById(R.id.busNameTV);
        trackBusButton = (Button) rootView.findViewById(R.id.trackBusBT);
        timingsText = (TextView) rootView.findViewById(R.id.timingsTV);
        seatsText = (TextView) rootView.findViewById(R.id.seatsTV);
        amenitiesText = (TextView) rootView.findViewById(R.id.amenitiesTV);
        reviewsText = (TextView) rootView.findViewById(R.id.reviewsTV);
        seatsView = rootView.findViewById(R.id.seatsV);
        amenitiesView = rootView.findViewById(R.id.amenitiesV);
        reviewsView = rootView.findViewById(R.id.reviewsV);
        totalLayout = (RelativeLayout) rootView.findViewById(R.id.totalRL);
        seatCountText = (TextView) rootView.findViewById(R.id.seatTV);
        amountText = (TextView) rootView.findViewById(R.id.amountTV);
        doneText = (TextView) rootView.findViewById(R.id.doneTV);
        dateText.setOnClickListener(this);

        busGrid = (ExpandableHeightGridView) rootView.findViewById(R.id.busGV);
        // Both calendars start at the current moment. selectedCalendar seeds the date picker and
        // the "Today" case, and todayCalendar is the lower bound for picked dates.
        selectedCalendar = Calendar.getInstance();
        todayCalendar = Calendar.getInstance();
        busGrid.setExpanded(true);

        // set date from arguments
        Bundle b = getArguments();
        // A "date" argument, such as the one passed back after a cash booking, replaces the label
        // text, so refreshBus keeps reloading that date.
        if (b != null && b.containsKey("date")) {
            selectedDate = b.getString("date");
            dateText.setText(selectedDate);
        }

        // The track button is shown only when the session's role_id is 3.
        if (activity.session.getInt("role_id") == 3) {
            trackBusButton.setVisibility(View.VISIBLE);
        } else {
            trackBusButton.setVisibility(View.GONE);
        }

        trackBusButton.setOnClickListener(this);
        amenitiesText.setOnClickListener(this);
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing while no seats are selected, so passenger entry always receives at
                // least one passenger.
                if (selectedPassengers.size() > 0) {
                    openPassengerInfo();
                }
            }
        });
    }

    /**
     * onCreate uses this for a "date" argument; the string is sent unchanged as booking_date.
     */
    private void loadBusForDate(String date) {
        RequestParams params = new RequestParams();

        params.a("booking_date", date);
        String bus_get_url = "api/bus/get?id="+busId;

        requestManager.sendRequest(bus_get_url, params, BusDetailsFragment.this);
    }

    private void openPassengerInfo() {

        showInfoMessage(responseDate);
        // The reformatted response date is stored on busData. PassengerInfoFragment sends it as
        // Booking[date] and passes it back as the "date" argument after a cash booking.
        busData.date = activity.reformatDate(responseDate, "dd-MMM-yyyy", "yyyy-MM-dd");

        Fragment fragment = new PassengerInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("seats", selectedPassengers);
        bundle.putParcelable("busData", busData);
        fragment.setArguments(bundle);

        // Adding instead of replacing leaves this fragment resumed underneath, so its refresh loop
        // keeps running but skips reloads while selectedPassengers is non-empty. Back returns to
        // this screen.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Opens the pay_url from a pending booking in PaymentFragment, placed on the back stack.
     */
    private void openWebPayment(String url) {
        PaymentFragment fragment = new PaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);

        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void showBusHeader() {
        // Hides the totals bar because each bus response has just emptied selectedPassengers.
        totalLayout.setVisibility(View.GONE);

        busNameText.setText(busData.title);
        timingsText.setText(busData.startTime+" TO "+busData.endTime);
    }

    private void showDatePicker() {

        // The picker opens on selectedCalendar, so it shows the last accepted date, or today.
        final DatePickerDialog picker = new DatePickerDialog(activity, R.style.animateDialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calSet = Calendar.getInstance();

                calSet.set(year, monthOfYear, dayOfMonth);

                // Dates before today are rejected and the label and the map go back to today. The
                // same day passes, because todayCalendar was captured earlier than calSet.
                if ((todayCalendar.after(calSet))) {
                    showToast(activity.getString(R.string.future_date));
                    dateText.setText("Today");
                    selectedCalendar = Calendar.getInstance();
                    refreshBus();

                } else {
                    selectedCalendar = calSet;
                    onDateChanged();
                }

            }
        }, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
        picker.show();
        picker.setTitle("");
    }

    /**
     * Runs only after a picked date passes the check. The label text becomes what refreshBus later
     * sends, which keeps periodic reloads on the chosen date.
     */
    private void onDateChanged() {

        // The label and the request both use Locale.US, so the date keeps Latin digits.
        dateText.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(selectedCalendar.getTime()));

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // sending date to API
        String dateStr = simpleDateFormat.format(selectedCalendar.getTime());
        RequestParams params = new RequestParams();
        params.a("booking_date", dateStr);

        String bus_get_url = "api/bus/get?id=" + busId;
        requestManager.sendRequest(bus_get_url, params, BusDetailsFragment.this);
    }

    /**
     * Called from onViewCreated, or from onResume after a pause, while paused is still true. The
     * first run is posted, so it executes only after the caller has finished, by which point
     * bindViews has run and paused is false.
     */
    public void startRefresh(long delay) {
        refreshDelay = delay;
        // onPause drops the handler, so a restart creates a new one. It binds to the calling
        // thread's looper, which for lifecycle callbacks is the main thread.
        if (handler == null) {
            handler = new Handler();
        }
        handler.sendEmptyMessage(1);
        handler.post(refreshTask);
    }

    @Override
    public void a(VolleyError volleyError, Request request) {
        // Only shows a toast. Nothing is retried, and the refresh loop keeps to its own schedule.
        showToast(getString(R.string.problem_connect));
    }

    @Override
    public void onResponse(String method, String operation, boolean success, JSONObject response) {
        super.onResponse(method, operation, success, response);
        // Dispatches on the request's method and operation names; each of the three branches
        // handles a different endpoint.
        if (method.equalsIgnoreCase("bus") && operation.equalsIgnoreCase("get")) {
            if (success) {
                try {
                    // Each bus response rebuilds busData and the seat list from scratch. Selected
                    // seats exist only in the previous Seat objects, so the selection goes with
                    // them; a new list leaves the one handed to passenger entry as it was.
                    responseDate = "";
                    seats.clear();
                    selectedPassengers = new ArrayList<>();

                    JSONObject busObj = response.optJSONObject("list");
                    busData = new BusData(Parcel.obtain());
                    busData.id = busObj.getInt("id");
                    busData.title = busObj.getString("title");
                    busData.fromCityId = busObj.getInt("from_city_id");
                    busData.fromCity = busObj.getString("from_city");
                    busData.toCityId = busObj.getInt("to_city_id");
                    busData.toCity = busObj.getString("to_city");
                    // An empty fare counts as 0. Any other fare that is not an integer throws and
                    // lands in the catch below.
                    busData.fare = (busObj.getString("fare").isEmpty()) ?0: busObj.getInt("fare");
                    busData.busType = busObj.getString("bus_type");
                    busData.estimatedTime = busObj.getString("estimated_time");
                    busData.startTime = busObj.getString("start_time");
                    busData.seatLeft = busObj.getInt("seat_left");
                    busData.endTime = busObj.getString("end_time");
                    responseDate = busObj.getString("date");

                    // The year comes from the device clock, not from the response or from the
                    // requested booking date.
                    int year = Calendar.getInstance().get(Calendar.YEAR);

                    responseDate = responseDate + "-" + year;

                    // Bus type, start and end times and the near-departure flag are also stored in
                    // the session under these keys.
                    activity.session.putInt("bus_type", busObj.getInt("type_id"));
                    activity.session.putString("start_date", busData.startTime);
                    activity.session.putString("end_date", busData.endTime);
                    activity.session.putString("is_near", busObj.getString("isNearDepartureTime"));

                    // A missing or non-numeric "col" throws NumberFormatException. As with any
                    // failure in this block, the catch only prints it, which leaves seats cleared
                    // or partly filled and the header unchanged.
                    numColumns = Integer.parseInt(response.optString("col"));

                    JSONArray stoppagesJson = busObj.optJSONArray("stoppage");
                    // A missing stoppage array leaves busData.stoppages as constructed. Each stop
                    // becomes a BusData holding only stop fields, and PassengerInfoFragment offers
                    // these as pickup points.
                    for(int i = 0; stoppagesJson != null && i < stoppagesJson.length(); i++){
                        JSONObject stoppageObj = stoppagesJson.optJSONObject(i);
                        BusData bData = new BusData(Parcel.obtain());
                        bData.stopId = stoppageObj.optString("id");
                        bData.location = stoppageObj.optString("location");

                        bData.lat = stoppageObj.optString("lat");
                        bData.longitude = stoppageObj.optString("long");
                        bData.stayTime = stoppageObj.optString("stay_time");
                        bData.bus = stoppageObj.optString("bus");

                        busData.stoppages.add(bData);
                    }

                    JSONArray layoutArray = busObj.optJSONArray("layout");

                    // Seats are added in response order, and the grid lays them out left to right,
                    // row by row, in that order.
                    for (int i = 0; i < layoutArray.length(); i++) {
                        JSONObject seatObj = layoutArray.optJSONObject(i);
                        Seat seat = parseSeat(seatObj);
                        seats.add(seat);
                    }

                    // The adapter is created once. Later responses reuse it and only notify it, so
                    // a changed "col" no longer changes the grid's column count.
                    if (seatAdapter == null) {
                        busGrid.setNumColumns(numColumns);
                        seatAdapter = new SeatAdapter(activity, 0, seats, BusDetailsFragment.this);
                        busGrid.setAdapter(seatAdapter);
                    } else {
                        seatAdapter.notifyDataSetChanged();
                    }

                    showBusHeader();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (method.equals("booking") && operation.equals("pending")) {
            if (success) {
                // A successful pending booking carries a payment URL, which opens in the web
                // payment screen.
                openWebPayment(response.optString("pay_url"));
            } else {
                showToast("" + response.optString("error"));
            }
        } else if (method.equals("booking") && operation.equals("cash")) {
            if (success) {
                showToast(response.optString("message"));
                // A cash booking changes seat states, so the map is reloaded for the label's date.
                refreshBus();
            } else {
                showToast("" + response.optString("error"));
            }
        }
    }

    /**
     * Seats with isAvailable 2 count as selected. Each one becomes a passenger whose price is the
     * bus's fare. With a fare of 10 and seats 3 and 7, the prices are "10" and "10", and the total
     * is 20.
     */
    public void updateSeatSummary() {
        totalLayout.setVisibility(View.VISIBLE);

        // Seat numbers are joined with ", ", and the trailing separator is cut below: seats 3 and
        // 7 give "3, 7, " and then "3, 7".
        String seatno = "";
        selectedPassengers.clear();
        int totalPay = 0;

        for (Seat seat : seats) {
            if (seat.isAvailable == 2) {
                seatno += seat.seatNo + ", ";
                totalPay += busData.fare;
                SeatPassenger passenger = new SeatPassenger(Parcel.obtain());
                passenger.seatNo = seat.seatNo;
                passenger.price = "" + busData.fare;
                selectedPassengers.add(passenger);
            }
        }

        if (seatno.length() > 0) {
            seatno = seatno.substring(0, seatno.length() - 2);
        }

        // hide total layout if no seats are selected
        if (totalPay == 0) {
            totalLayout.setVisibility(View.GONE);
        }

        seatCountText.setText(getString(R.string.seats_n, seatno));
        amountText.setText(getString(R.string.money_unit, totalPay));
    }

    /**
     * The result arrives in onResponse as booking/pending.
     */
    public void startPendingBooking(String bookingId) {
        requestManager.sendRequest("api/booking/pending?id=" + bookingId, null, this);
    }

    /**
     * The result arrives in onResponse as booking/cash, which shows a toast and reloads the seats.
     */
    public void startCashBooking(String bookingId) {
        requestManager.sendRequest("api/booking/cash?id=" + bookingId, null, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.dateTV:
                showDatePicker();
                break;

            case R.id.trackBusBT:
                Fragment fragment = new BusTrackFragment();
                Bundle b = new Bundle();
                // The tracking screen gets the same bus id that this screen loads.
                b.putString("bus_id", busId);
                fragment.setArguments(b);

                activity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();
                break;

            case R.id.amenitiesTV:
                activity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new BusAmenitiesFragment())
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A "date" argument loads that date with booking_date. Without one, the request carries no
        // date and lastUpdated is stamped.
        Bundle b = getArguments();
        if (b != null && b.containsKey("bus_id")) {
            busId = b.getString("bus_id");
        }
        if(b != null && b.containsKey("date")) {
            selectedDate = b.getString("date");
            loadBusForDate(selectedDate);
        }else{
            lastUpdated = DateFormat.getDateTimeInstance().format(new Date());
            loadBus();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.getSupportActionBar().show();
        lastUpdated = DateFormat.getDateTimeInstance().format(new Date());
        activity.setupActionBar("Home", false);

        // A view kept from an earlier creation is returned instead of inflating a fresh layout, so
        // views already bound to it stay valid.
        return rootView != null ? rootView : inflater.inflate(R.layout.fragment_operator_home, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh loop. onResume or the next onViewCreated starts a new loop with a new
        // handler.
        paused = true;
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
            handler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pause stopped the refresh loop; it starts again unless onViewCreated has just started it.
        if (paused) {
            startRefresh(refreshDelay);
            paused = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        activity.getSupportActionBar().setElevation(0);

        // 50000 ms is about 50 seconds between reloads. The value is also kept in refreshDelay for
        // onResume.
        startRefresh(50000);

        bindViews();
        paused = false;
    }
}
