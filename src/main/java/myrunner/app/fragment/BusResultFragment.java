/*
 * Shows the buses found between two cities for one date, lets the user move that date or pick
 * another, and opens a details screen for a chosen bus. onCreate takes the cities and the start
 * date from the arguments, and onViewCreated relies on them being set. initViews then fixes the
 * earliest allowed moment and runs the first search. Every date change goes through loadResults,
 * which sends a request to "api/bus/search". onResponse refills busResults, the list the adapter
 * shares. showPickPoints lets the user choose a stop and keeps its id in pickPoint until
 * openBusDetail hands the bus on.
 */
package myrunner.app.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.toxsl.volley.toolbox.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import myrunner.app.R;
import myrunner.app.adapter.SearchResultAdapter;
import myrunner.app.data.BusData;
import myrunner.app.data.City;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusResultFragment extends BaseFragment {

    /**
     * searchDate holds the yyyy-MM-dd string of the last search sent, and each parsed bus is
     * stamped with it. pickPoint holds the stop id chosen in the dialog, and is empty when the bus
     * has no stoppages.
     */
    String searchDate = "", pickPoint = "";
    private View rootView;
    private TextView emptyText, dateText;
    private ImageView nextDateIcon, prevDateIcon;
    private ListView resultList;
    private SearchResultAdapter resultAdapter;
    /**
     * selectedDate is the day being searched and is set in onCreate. minDate is the moment the
     * views were set up, less one minute, and it bounds the earliest date allowed.
     */
    private Calendar selectedDate, minDate;
    /**
     * This one list is shared with the adapter. onResponse clears and refills it in place, so the
     * adapter sees the new contents without being rebuilt.
     */
    private ArrayList<BusData> busResults = new ArrayList<>();
    private City fromCity, toCity;

    /**
     * Binds views from rootView and routes the three date controls to onClick, so rootView must be
     * assigned first. It ends by starting the first search.
     */
    private void initViews() {
        resultList = (ListView) rootView.findViewById(R.id.listLV);
        emptyText = (TextView) rootView.findViewById(R.id.emptyTV);
        dateText = (TextView) rootView.findViewById(R.id.dateTV);
        nextDateIcon = (ImageView) rootView.findViewById(R.id.nextDateIV);
        prevDateIcon = (ImageView) rootView.findViewById(R.id.prevDateIV);
        dateText.setOnClickListener(this);
        nextDateIcon.setOnClickListener(this);
        prevDateIcon.setOnClickListener(this);
        // minDate is one minute back, so a date picked for today is not before it.
        minDate = Calendar.getInstance();
        minDate.add(Calendar.MINUTE, -1);
        loadResults();
    }

    /**
     * Comparing day of year together with year is needed because the same day of year recurs every
     * year. Any other date is shown as weekday, ordinal day, month and year.
     */
    private void loadResults() {
        if ((selectedDate.get(Calendar.DAY_OF_YEAR) == minDate
            .get(Calendar.DAY_OF_YEAR))
            && (selectedDate.get(Calendar.YEAR) == minDate.get(Calendar.YEAR)))
            dateText.setText(getString(R.string.today));
        else {
            dateText.setText(new SimpleDateFormat("EEE, ", Locale.getDefault())
                .format(selectedDate.getTime())
                + ordinalSuffix(selectedDate.get(Calendar.DAY_OF_MONTH))
                + new SimpleDateFormat(" MMM yyyy", Locale.getDefault())
                .format(selectedDate.getTime()));
        }
        // Locale.US keeps the request date in ASCII digits whatever the device locale, while the
        // label above uses the default locale.
        searchDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(selectedDate.getTime());
        RequestParams params = new RequestParams();
        params.a("Bus[date]", searchDate);
        params.a("Bus[from_city_id]", fromCity.id);
        params.a("Bus[to_city_id]", toCity.id);
        // The reply arrives in onResponse because this fragment is passed as the listener.
        requestManager.sendRequest("api/bus/search", params, this);
    }

    private void showDatePicker() {
        new DatePickerDialog(activity, R.style.datepicker, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // The new Calendar keeps the current time of day, so a pick for today lands after
                // minDate, which is one minute back.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // For example, with minDate at 09:59 today, today at 10:00 is accepted, while
                // yesterday at 10:00 is before it and only shows the toast.
                if (c.before(minDate))
                    showToast(activity.getString(R.string.past_date));
                else {
                    selectedDate = c;
                    loadResults();
                }
            }
        }, selectedDate.get(Calendar.YEAR),
            selectedDate.get(Calendar.MONTH),
            selectedDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * There is no upper bound. The Calendar is changed in place and rolls over months and years,
     * so 31 Dec becomes 1 Jan of the next year.
     */
    private void nextDay() {
        selectedDate.add(Calendar.DAY_OF_YEAR, 1);
        loadResults();
    }

    private void previousDay() {
        // Stepping back from today (or an earlier date) is refused, whatever time the date holds.
        if (selectedDate.before(minDate) || (selectedDate.get(Calendar.DAY_OF_YEAR) == minDate
            .get(Calendar.DAY_OF_YEAR) && selectedDate.get(Calendar.YEAR) == minDate.get(Calendar.YEAR)))
            showToast(activity.getString(R.string.past_date));
        else {
            // This branch is reached only when selectedDate falls on a later day than minDate, so
            // the new date is never earlier than today's date.
            selectedDate.add(Calendar.DAY_OF_YEAR, -1);
            loadResults();
        }
    }

    /**
     * Only the bus/search reply is handled here; others go only to the superclass. On failure the
     * list stays empty, an existing adapter is refreshed to show that, and the empty text appears.
     * A parse exception is printed and leaves busResults holding the items parsed before it.
     */
    @Override
    public void onResponse(String module, String type, boolean success,
                              JSONObject resp) {
        super.onResponse(module, type, success, resp);
        if (module.equalsIgnoreCase("bus") && type.equalsIgnoreCase("search")) {
            try {
                busResults.clear();
                // The adapter is created only once and then refreshed in place.
                if (success) {
                    emptyText.setVisibility(View.GONE);
                    JSONArray list = resp.getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        BusData bus = parseBus(list.getJSONObject(i));
                        // Each bus carries the date it was found for, and openBusDetail passes
                        // that date on.
                        bus.date = searchDate;
                        busResults.add(bus);
                    }
                    if (resultAdapter == null) {
                        resultAdapter = new SearchResultAdapter(activity, 0,
                            busResults, this, fromCity, toCity, this);
                        resultList.setAdapter(resultAdapter);
                    } else
                        resultAdapter.notifyDataSetChanged();
                } else {
                    if (resultAdapter != null)
                        resultAdapter.notifyDataSetChanged();
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.no_buses_found);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A bus without stoppages opens straight away with an empty pickPoint. Otherwise a
     * single-choice dialog lists each stoppage location, and OK opens the details only when
     * pickPoint is non-empty.
     */
    public void showPickPoints(BusData bus) {
        if (bus.stoppages.size() == 0) {
            pickPoint = "";
            openBusDetail(bus);
        } else {
            String[] pickPoints = new String[bus.stoppages.size()];
            for (int i = 0; i < bus.stoppages.size(); i++) {
                pickPoints[i] = bus.stoppages.get(i).location;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.choose_a_pick_point);
            // which indexes bus.stoppages, because the labels array is built in the same order.
            builder.setSingleChoiceItems(pickPoints, 0, new PickPointListener(bus) {
                public void onClick(DialogInterface dialog, int which) {
                    pickPoint = bus.stoppages.get(which).stopId;
                }
            });
            builder.setPositiveButton("OK", new PickPointListener(bus) {
                public void onClick(DialogInterface dialog, int which) {
                    if (pickPoint.isEmpty())
                        showToast(getString(R.string.please_select_pick_stop));
                    else
                        openBusDetail(bus);
                }
            });
            // the first pick point is preselected in the dialog
            pickPoint = bus.stoppages.get(0).stopId;
            builder.create().show();
        }
    }

    /**
     * Carries the bus into the anonymous dialog listeners. Its own onClick does nothing and is
     * overridden in each use.
     */
    class PickPointListener implements
        DialogInterface.OnClickListener {
        BusData bus;

        PickPointListener(BusData bus) {
            this.bus = bus;
        }

        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Puts both cities and the chosen stop id on the bus, then puts the bus into the arguments of
     * a new BusDetailsFragment. The fragment replaces the container on the back stack, so Back
     * returns to these results.
     */
    public void openBusDetail(BusData bus) {
        BusDetailsFragment fr = new BusDetailsFragment();
        Bundle b = new Bundle();
        // The date is the one the bus was listed for, which differs from selectedDate while a
        // search for another date is on its way.
        b.putString("date", bus.date);
        bus.fromCityInfo = fromCity;
        bus.toCityInfo = toCity;
        bus.selectedStopId = pickPoint;
        b.putParcelable("busData", bus);
        fr.setArguments(b);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fr)
            .addToBackStack(null).commit();
    }

    /**
     * Formats with the default locale, unlike the Locale.US string sent in loadResults.
     */
    public String getDateString() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale
            .getDefault());
        return fmt.format(selectedDate.getTime());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dateTV:
                showDatePicker();
                break;
            case R.id.prevDateIV:
                previousDay();
                break;
            case R.id.nextDateIV:
                nextDay();
                break;
        }
    }

    /**
     * selectedDate starts at now. It is replaced only when the arguments carry "fromCity" and the
     * "date" string parses, and a parsed date has the time 00:00. On a parse failure the error is
     * printed and selectedDate stays at now.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedDate = Calendar.getInstance();
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("fromCity")) {
                fromCity = bundle.getParcelable("fromCity");
                toCity = bundle.getParcelable("toCity");
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault());
                try {
                    selectedDate.setTime(fmt.parse(bundle.getString("date")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view kept from an earlier visit is returned instead of a new inflation. onViewCreated
        // then runs initViews again, which sends a new search.
        return rootView != null ? rootView : inflater.inflate(
            R.layout.fg_ridesearch_result, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        initViews();
        // A title is cut at its first space and its commas are removed, so "Pune, Maharashtra"
        // gives "Pune". A title without a space is kept whole.
        String fromName = fromCity.title.contains(" ") ? fromCity.title.substring(0,
            fromCity.title.indexOf(" ")).replace(",", "") : fromCity.title;
        String toName = toCity.title.contains(" ") ? toCity.title.substring(0,
            toCity.title.indexOf(" ")).replace(",", "") : toCity.title;
        setActionBarTitle(fromName + getString(R.string._to_) + toName);
    }
}
