/*
 * Lists buses page by page and offers a search pop-up where the user picks a start city, a
 * destination and a travel date. Every server reply comes through onResponse, which dispatches
 * on action: "bus-list" and "operator-search" refill busResults and rebuild the list, while
 * "cities" fills the picker's city list. The city picker shares package-visible fields such as
 * filteredCities, cityListView, cityDialog, historyCities, fromCity and toCity with three listener
 * classes, so showCityPicker must set them before any listener fires.
 */
package myrunner.app.bus.search;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.toxsl.volley.toolbox.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import myrunner.app.R;
import myrunner.app.data.BusData;
import myrunner.app.data.City;
import myrunner.app.data.HistoryCityData;
import myrunner.app.fragment.BaseFragment;
import myrunner.app.utils.AppConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusSearchFragment extends BaseFragment {
    private RelativeLayout dayLayout;

    private TextView dayText, weekDayText, monthText, isTodayText;

    private Calendar todayCalendar, selectedDate;

    private TextView fromText, toText;

    private Button searchButton;

    /**
     * Number of pages the server reports in "pageSize". loadBusPage only asks for a page while
     * pageIndex is not above it, and initBusListView resets both to 0 before the first request.
     */
    private int pageSize = 1;
    private ArrayList<City> cities = new ArrayList<City>();
    private ArrayList<String> cityNames = new ArrayList<String>();

    private int pageIndex = 0;

    private ListView busListView;

    /**
     * Rows of the bus list in display order, so showBusDetail can use a list position as an index
     * into it.
     */
    private ArrayList<BusData> busResults = new ArrayList<BusData>();

    //**********city dialog**********
    android.support.v7.app.AlertDialog cityDialog;
    android.support.v7.app.AlertDialog.Builder dialogBuilder;
    EditText searchEditText;
    ArrayAdapter<City> cityAdapter;
    /**
     * Backing list of cityAdapter: filterCities edits it in place and getView reads it by
     * position, so it must stay the object the adapter was built on.
     */
    ArrayList<City> filteredCities = new ArrayList<City>();
    ListView cityListView;
    private int pickTarget;
    private android.support.v7.app.AlertDialog busSearchDialog;
    TextView errorView;
    ViewGroup historyHeaderView;
    /**
     * Chosen cities, set by the picker's item or history listeners and checked by
     * validateSelection before searchBuses reads their ids.
     */
    City fromCity, toCity;
    /**
     * Recent picks as loaded from preferences by addHistoryHeaders. addToHistory appends to this
     * same list, creating it when nothing was saved yet.
     */
    ArrayList<HistoryCityData> historyCities;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booth_operator_home, container, false);
        activity.setupActionBar(getString(R.string.dashboard), false);
        setHasOptionsMenu(true);
        initBusListView(view);
        // todayCalendar is moved back one minute so that a date chosen for today, which keeps the
        // current time of day in onDateSet, can never compare as before it.
        todayCalendar = Calendar.getInstance();
        selectedDate = Calendar.getInstance();
        todayCalendar.add(Calendar.MINUTE, -1);
        loadCities();
        loadBusPage();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search:
                showSearchDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initBusListView(View view) {
        // Both are reset each time the view is made, so loadBusPage's check 0 <= 0 passes and the
        // first page is requested again.
        pageIndex = 0;
        pageSize = 0;
        busListView = (ListView) view.findViewById(R.id.busLV);
    }

    /**
     * Opens BusDetailsFragment for the tapped row. The row's id (parsed from "bus_id") is
     * passed both as the "bus_id" argument and in preferences under operatorBusIdKey, where
     * BusAmenitiesFragment and BusReviewFragment read it.
     */
    private void showBusDetail(int position) {
        int id = busResults.get(position).id;
        Fragment fragment = new BusDetailsFragment();
        Bundle args = new Bundle();
        args.putString("bus_id", String.valueOf(id));
        activity.session.putString(AppConstants.operatorBusIdKey, String.valueOf(id));
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onResponse(String controller, String action, boolean status, JSONObject s) {
        if (controller.equals("bus") && action.equals("bus-list")) {
            if (status) {
                busResults.clear();
                try {
                    pageIndex++;
                    pageSize = s.getInt("pageSize");
                    JSONArray array = s.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        BusData data = new BusData(Parcel.obtain());
                        JSONObject obj = array.getJSONObject(i);
                        data.id = obj.getInt("bus_id");
                        data.title = obj.getString("bus_name");
                        // Only the text before the first comma is kept, so "Pune, Maharashtra"
                        // becomes "Pune"; a name without a comma is kept whole.
                        data.fromCity = obj.getJSONObject("detail").getString("from_city").split(",")[0];
                        data.toCity = obj.getJSONObject("detail").getString("to_city").split(",")[0];
                        busResults.add(data);
                    }
                    showBusResults();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                showToast(getString(R.string.no_bus_found));
            }
        } else if (controller.equalsIgnoreCase("bus") && action.equalsIgnoreCase("cities")) {
            try {
                // Both lists are emptied even when the reply reports failure, so a failed load
                // leaves the picker with no cities.
                cities.clear();
                cityNames.clear();
                if (status) {
                    JSONArray list = s.getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        City city = parseCity(list.getJSONObject(i));
                        cities.add(city);
                        cityNames.add(city.title);
                    }
                } else {
                    showToast(s.getString("error"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (controller.equals("bus") && action.equals("operator-search")) {
            if (status) {
                // The search pop-up closes only on success, so after a failure the user can change
                // the choices and search again.
                busSearchDialog.dismiss();
                // A search result replaces whatever page was shown; pageIndex and pageSize are
                // left as they were.
                busResults.clear();
                try {
                    JSONArray array = s.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        BusData data = new BusData(Parcel.obtain());
                        JSONObject obj = array.getJSONObject(i);
                        data.id = obj.getInt("bus_id");
                        data.title = obj.getString("bus_name");
                        data.fromCity = obj.getJSONObject("detail").getString("from_city").split(",")[0];
                        data.toCity = obj.getJSONObject("detail").getString("to_city").split(",")[0];
                        busResults.add(data);
                    }
                    showBusResults();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                showToast(getString(R.string.no_bus_found));
            }
        }
    }

    //**********search dialog code start here********
    private void showSearchDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.CustomDialog);
        View view = View.inflate(activity, R.layout.layout_search_bus, null);
        builder.setView(view);
        busSearchDialog = builder.create();

        // place the dialog in the top end corner, just below the toolbar
        Window window = busSearchDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.END | Gravity.TOP;
        wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        wlp.y = activity.getSupportActionBar().getHeight() - 10;
        wlp.x = 10;
        window.setLayout(wlp.width, wlp.height);

        busSearchDialog.setCancelable(true);
        busSearchDialog.setCanceledOnTouchOutside(true);

        busSearchDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (!busSearchDialog.isShowing()) {
            busSearchDialog.show();
        }
        initViews(view);

    }

    private void initViews(View view) {
        fromText = (TextView) view.findViewById(R.id.fromTV);
        toText = (TextView) view.findViewById(R.id.toTV);
        dayLayout = (RelativeLayout) view.findViewById(R.id.dayRL);
        dayText = (TextView) view.findViewById(R.id.dayTV);
        weekDayText = (TextView) view.findViewById(R.id.weekDayTV);
        monthText = (TextView) view.findViewById(R.id.monthTV);
        isTodayText = (TextView) view.findViewById(R.id.isTodayTV);
        searchButton = (Button) view.findViewById(R.id.searchBT);

        fromText.setOnClickListener(this);
        toText.setOnClickListener(this);
        dayLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    // **********city picker code starts here**********

    // keeps at most five recently picked cities, dropping the oldest
    void addToHistory(City city) {
        HistoryCityData data = new HistoryCityData();
        data.id = city.id;
        data.name = city.title;
        if (historyCities == null)
            historyCities = new ArrayList<HistoryCityData>();
        // At five or more entries the oldest (index 0) is dropped before appending, e.g.
        // [A,B,C,D,E] plus F gives [B,C,D,E,F].
        if (historyCities.size() >= 5) {
            historyCities.remove(0);
            historyCities.add(data);
        } else
            historyCities.add(data);

        // The whole list is saved after every pick, so the next addHistoryHeaders call reads it
        // back.
        activity.session.save("historydata", historyCities);
    }

    final void addHistoryHeaders(ListView listView, TextView label, int mode) {
        historyCities = activity.session.load("historydata");
        if (historyCities != null) {
            // Walks the list from its end, so the most recent pick becomes the first header.
            for (int i = historyCities.size() - 1; i >= 0; i--) {
                historyHeaderView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.select_city_header, cityListView, false);
                // The tag is the index into historyCities that HistoryItemClickListener reads
                // back.
                historyHeaderView.setTag(i);
                ((TextView) historyHeaderView.findViewById(R.id.textview)).setText(historyCities.get(i).name);
                // Headers are added as not selectable, so taps on them do not reach the list's
                // item listener; the click listener set next handles them instead.
                listView.addHeaderView(historyHeaderView, null, false);
                historyHeaderView.setOnClickListener(new HistoryItemClickListener(this, label, mode));
            }
        }
    }

    /**
     * Removes the history headers. CityFilterWatcher calls it on every edit before deciding
     * whether to add them again.
     */
    final void clearHeaderViews() {
        if (cityListView != null)
            while (cityListView.getHeaderViewsCount() > 0) {
                getActivity().getLayoutInflater();
                cityListView.removeHeaderView(cityListView.getAdapter().getView(0, null, cityListView));
            }
    }

    /**
     * mode is 1 for the start city or 2 for the destination, and label receives the chosen name.
     * Every listener created here captures both.
     */
    private void showCityPicker(int mode, TextView label) {
        pickTarget = mode;
        filteredCities = new ArrayList<City>();
        dialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
        cityDialog = dialogBuilder.create();
        View view = getActivity().getLayoutInflater().inflate(R.layout.select_city_layout, null);
        dialogBuilder.setView(view);
        dialogBuilder.setTitle(getString(R.string.select) + (pickTarget == 1 ? getString(R.string.start) : getString(R.string.destination)) + getString(R.string.city));
        errorView = (TextView) view.findViewById(R.id.errorTV);
        searchEditText = (EditText) view.findViewById(R.id.searchET);
        cityListView = (ListView) view.findViewById(R.id.cityList);
        filteredCities.addAll(cities);
        errorView.setVisibility(View.GONE);

        // Headers go in before setAdapter, which ListView requires on older Android versions.
        addHistoryHeaders(cityListView, label, mode);

        cityAdapter = new ArrayAdapter<City>(activity, R.layout.adapter_city_list_item, filteredCities) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = activity.getLayoutInflater().inflate(R.layout.adapter_city_list_item, parent, false);
                TextView label = (TextView) row.findViewById(R.id.textview);
                label.setText(filteredCities.get(position).title);
                return row;
            }
        };

        cityListView.setAdapter(cityAdapter);
        searchEditText.addTextChangedListener(new CityFilterWatcher(this, label, mode));

        // Item positions include the header rows, and CityItemClickListener subtracts them before
        // indexing filteredCities.
        cityListView.setOnItemClickListener(new CityItemClickListener(this, label, mode));
        cityDialog = dialogBuilder.create();
        cityDialog.show();
    }

    /**
     * Checks in a fixed order: start city, then destination, then that the two ids differ. It
     * shows one toast for the first failure and returns true only when all checks pass.
     */
    private boolean validateSelection() {
        if (fromCity == null) {
            showToast(getString(R.string.select_from_loc));
        } else if (toCity == null) {
            showToast(getString(R.string.select_to_loc));
        } else if (fromCity.id == toCity.id) {
            showToast(getString(R.string.from_and_to_location_same));
        } else return true;

        return false;
    }

    /**
     * Keeps cities whose names start with the filter, ignoring case: "ban" keeps "Bangalore" but
     * not "Durban". An empty filter restores every city.
     */
    public void filterCities(String filter) {
        String filterableString = filter.toLowerCase(Locale.getDefault());
        filteredCities.clear();
        if (filterableString.length() == 0) {
            filteredCities.addAll(cities);
        } else {
            for (int i = 0; i < cities.size(); i++) {
                City x = cities.get(i);
                // Names shorter than the filter are skipped before substring, which would
                // otherwise throw.
                if (x.title.length() >= filterableString.length()) {
                    if (x.title.substring(0, filterableString.length()).equalsIgnoreCase(filterableString + ""))
                        filteredCities.add(x);
                }
            }
        }
        if (filteredCities.size() == 0) errorView.setVisibility(View.VISIBLE);
        else errorView.setVisibility(View.GONE);
        cityAdapter.notifyDataSetChanged();
    }

    private void loadCities() {
        requestManager.sendRequest("api/bus/cities", null, this);
    }

    @Override
    public void onClick(View v) {
        // The modes 1 and 2 passed here decide whether fromCity or toCity gets set. Search runs
        // only after validateSelection passes.
        switch (v.getId()) {
            case R.id.fromTV:
                showCityPicker(1, fromText);
                break;
            case R.id.toTV:
                showCityPicker(2, toText);
                break;
            case R.id.dayRL:
                showDatePicker();
                break;
            case R.id.searchBT:
                if (validateSelection()) {
                    searchBuses();
                }
                break;
            default:break;
        }
    }

    /**
     * Sends the chosen date as year-month-day together with both city ids, and the reply returns
     * as "operator-search". It reads both cities' ids, so validateSelection must pass first.
     */
    private void searchBuses() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String dateString = df.format(selectedDate.getTime());
        RequestParams params = new RequestParams();
        params.a("Bus[date]", dateString);
        params.a("Bus[from_city_id]", fromCity.id);
        params.a("Bus[to_city_id]", toCity.id);
        activity.volleyHelper.sendRequest("api/bus/operator-search", params, this);
    }

    private void updateDateViews() {
        DateFormat df = new SimpleDateFormat("EEE", Locale.getDefault());
        String day = df.format(selectedDate.getTime());
        weekDayText.setText(day.toUpperCase());
        // Calendar months start at 0, so 1 is added before the number goes through
        // reformatDate with patterns M to MMMM; January's 0 is passed as "1".
        monthText.setText(activity.reformatDate("" + (selectedDate.get(Calendar.MONTH) + 1), "M", "MMMM").toUpperCase());
        SpannableStringBuilder superRes = new SpannableStringBuilder(ordinalSuffix(selectedDate.get(Calendar.DAY_OF_MONTH)));
        // The last two characters of ordinalSuffix's result are raised and drawn at three quarters
        // size, as in the "st" of 21st.
        superRes.setSpan(new SuperscriptSpan(), superRes.length() - 2, superRes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        superRes.setSpan(new RelativeSizeSpan(0.75f), superRes.length() - 2, superRes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dayText.setText(superRes);
        // Both day of year and year must match, so the same date in another year is not marked as
        // today.
        if (selectedDate.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR) && selectedDate.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)) {
            isTodayText.setVisibility(View.VISIBLE);
        } else {
            isTodayText.setVisibility(View.INVISIBLE);
        }
    }

    private void showDatePicker() {
        new DatePickerDialog(activity, R.style.datepicker, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Keeps the current time of day and replaces only year, month and day; the
                // one-minute margin on todayCalendar allows for this.
                Calendar calendar1 = Calendar.getInstance();
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, monthOfYear);
                calendar1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // A past date is refused with a toast, and selectedDate is left unchanged.
                if (calendar1.before(todayCalendar)) {
                    showToast(activity.getString(R.string.past_date));
                } else {
                    selectedDate = calendar1;
                    updateDateViews();
                }
            }
        }, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void loadBusPage() {
        // Requests page pageIndex while it does not exceed pageSize; on the first call both are 0,
        // so 0 <= 0 passes.
        if (pageIndex <= pageSize) {
            activity.volleyHelper.sendRequest("api/bus/bus-list?page=" + pageIndex, null, this);
        }
    }

    /**
     * Rebuilds the list from busResults as "name ( from  -  to )" strings, with a new adapter each
     * time. Taps map back to busResults by position.
     */
    private void showBusResults() {
        ArrayList<String> items = new ArrayList<String>();
        items.clear();
        for (int i = 0; i < busResults.size(); i++) {
            items.add(busResults.get(i).title + " ( " + busResults.get(i).fromCity + "  -  " + busResults.get(i).toCity + " )");
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.list_item_booth, R.id.itemtextTV, items);

        busListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        busListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
                showBusDetail(position);
            }
        });
    }

    /**
     * Base for the picker listeners, with empty bodies for all three interfaces. Each subclass
     * overrides only the callback it needs and keeps label and mode; being an inner class, it is
     * built through outer.super(...).
     */
    public class CityPickerListener implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {
        TextView label;
        int mode;

        public CityPickerListener(TextView label, int mode) {
            super();
            this.label = label;
            this.mode = mode;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

    }
}
