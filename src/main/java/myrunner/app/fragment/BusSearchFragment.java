/*
 * Lets a passenger choose a start city, a destination city and a travel date, then opens
 * BusResultFragment with them. onCreateView requests the city list, and onResponse fills
 * allCities. showCityDialog copies allCities into filteredCities for a searchable list. The
 * dialog's mode decides whether a pick sets fromCity or toCity. Recent picks are stored in the
 * session under "historydata" and shown as list headers. The search button validates the pair and
 * passes both cities plus a yyyy-MM-dd date in the arguments.
 */
package myrunner.app.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import myrunner.app.R;
import myrunner.app.activity.OperatorLoginActivity;
import myrunner.app.data.City;
import myrunner.app.data.HistoryCityData;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusSearchFragment extends BaseFragment {

    /**
     * 1 means the start city and any other value the destination; showCityDialog sets it and uses
     * it for the dialog title.
     */
    private int selectMode;
    TextView errorText;
    android.support.v7.app.AlertDialog dialog;
    android.support.v7.app.AlertDialog.Builder dialogBuilder;
    EditText searchEditText;
    ArrayAdapter<City> cityAdapter;
    ListView cityList;
    /**
     * Holds the recent picks, oldest at index 0, because saveHistory appends and drops from the
     * front. addHistoryHeaders reloads it from the session each time.
     */
    ArrayList<HistoryCityData> historyCities;
    ViewGroup headerView;
    /**
     * Backs cityAdapter, and item clicks index into it. filterCities clears and refills it in
     * place, so it must stay the adapter's list while the dialog is open.
     */
    ArrayList<City> filteredCities = new ArrayList<>();
    private Button loginButton;
    City fromCity, toCity;
    private TextView fromText, toText, monthText, weekDayText, dayText,
        isTodayText;
    private RelativeLayout dayLayout;
    private View rootView;
    /**
     * currentTime is the moment the view was set up, less one minute, and is the lower bound for
     * picked dates. selectedDate is the chosen day and starts at now.
     */
    private Calendar currentTime, selectedDate;
    private Button searchButton;
    private ArrayList<City> allCities = new ArrayList<City>();
    private ArrayList<String> cityNames = new ArrayList<String>();

    /**
     * Each call builds a new dialog with a fresh copy of allCities, so earlier filtering is not
     * carried over. A pick sets fromCity or toCity by mode, records it to history, shows its title
     * in targetView and dismisses the dialog.
     */
    private void showCityDialog(int mode, TextView targetView) {
        selectMode = mode;
        filteredCities = new ArrayList<>();
        dialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
        dialog = dialogBuilder.create();
        View layout = getActivity().getLayoutInflater().inflate(
            R.layout.select_city_layout, null);
        dialogBuilder.setView(layout);
        dialogBuilder.setTitle(getString(R.string.select)
            + (selectMode == 1 ? getString(R.string.start)
                : getString(R.string.destination)) + getString(R.string.city));
        errorText = (TextView) layout.findViewById(R.id.errorTV);
        searchEditText = (EditText) layout.findViewById(R.id.searchET);
        cityList = (ListView) layout.findViewById(R.id.cityList);
        filteredCities.addAll(allCities);
        errorText.setVisibility(View.GONE);
        // Headers are added before setAdapter, because older Android versions only accept ListView
        // headers added before an adapter is set.
        addHistoryHeaders(cityList, targetView, mode);
        cityAdapter = new ArrayAdapter<City>(activity,
            R.layout.adapter_city_list_item, filteredCities) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = activity.getLayoutInflater().inflate(
                    R.layout.adapter_city_list_item, parent, false);
                ((TextView) view.findViewById(R.id.textview))
                    .setText(filteredCities.get(position).title);
                return view;
            }
        };
        cityList.setAdapter(cityAdapter);
        searchEditText.addTextChangedListener(new CityPickerListener(
            targetView, mode) {
            @Override
            public void afterTextChanged(Editable s) {
                // Headers are dropped on every change and put back only for an empty query, so
                // history shows only while the search box is empty.
                removeHistoryHeaders();
                String q = searchEditText.getText().toString()
                    .toLowerCase(Locale.getDefault());
                if (q.length() == 0)
                    addHistoryHeaders(cityList, targetView, mode);
                filterCities(q);
            }
        });
        cityList.setOnItemClickListener(new CityPickerListener(targetView,
            mode) {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // history entries are list headers, so skip them to index the cities
                if (cityList.getHeaderViewsCount() > 0)
                    position = position - cityList.getHeaderViewsCount();
                if (mode == 1) {
                    fromCity = filteredCities.get(position);
                    saveHistory(fromCity);
                } else {
                    toCity = filteredCities.get(position);
                    saveHistory(toCity);
                }
                targetView.setText(filteredCities.get(position).title);
                dialog.dismiss();

            }
        });
        // The dialog is created again after the builder is fully set up, because a dialog takes
        // the builder's view and title when it is created. The listeners read the dialog field at
        // click time, so they dismiss this instance.
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Lists the stored history as non-selectable headers, newest first.
     */
    final void addHistoryHeaders(final ListView lv,
                                 final TextView targetView, final int mode) {
        historyCities = activity.session.load("historydata");
        if (historyCities != null) {
            for (int i = historyCities.size() - 1; i >= 0; i--) {
                headerView = (ViewGroup) getActivity().getLayoutInflater()
                    .inflate(R.layout.select_city_header, cityList, false);
                // The tag keeps the history index, because the loop runs newest first and the
                // header's list position differs from it.
                headerView.setTag(i);
                ((TextView) headerView.findViewById(R.id.textview))
                    .setText(historyCities.get(i).name);
                lv.addHeaderView(headerView, null, false);
                headerView.setOnClickListener(new CityPickerListener(
                    targetView, mode) {
                    public void onClick(View v) {
                        int index = (Integer) v.getTag();
                        historyCities.get(index);
                        // A history pick is not passed to saveHistory, so tapping a header does
                        // not add it again.
                        City city = new City(Parcel.obtain());
                        city.id = historyCities.get(index).id;
                        city.title = historyCities.get(index).name;
                        if (mode == 1) {
                            fromCity = city;
                        } else {
                            toCity = city;
                        }
                        targetView.setText(historyCities.get(index).name);
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Keeps at most five entries: at five, index 0 is dropped before the append, so [A,B,C,D,E]
     * plus F gives [B,C,D,E,F]. Repeats are not checked, so picking the same city twice stores it
     * twice. The whole list is then saved under "historydata".
     */
    private void saveHistory(City city) {
        if (historyCities == null)
            historyCities = new ArrayList<>();
        HistoryCityData tempCity = new HistoryCityData();
        tempCity.id = city.id;
        tempCity.name = city.title;
        if (historyCities.size() >= 5) {
            historyCities.remove(0);
            historyCities.add(tempCity);
        } else {
            historyCities.add(tempCity);
        }
        activity.session.save("historydata", historyCities);
    }

    private void requestCities() {
        // No parameters are sent, and the reply reaches onResponse as bus/cities.
        requestManager.sendRequest("api/bus/cities", null, this);
    }

    private void initViews() {
        fromText = (TextView) rootView.findViewById(R.id.fromTV);
        toText = (TextView) rootView.findViewById(R.id.toTV);
        dayLayout = (RelativeLayout) rootView.findViewById(R.id.dayRL);
        dayText = (TextView) rootView.findViewById(R.id.dayTV);
        weekDayText = (TextView) rootView.findViewById(R.id.weekDayTV);
        monthText = (TextView) rootView.findViewById(R.id.monthTV);
        isTodayText = (TextView) rootView.findViewById(R.id.isTodayTV);
        searchButton = (Button) rootView.findViewById(R.id.searchBT);
        loginButton = (Button) rootView.findViewById(R.id.loginOpraterBT);
        fromText.setOnClickListener(this);
        toText.setOnClickListener(this);
        dayLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // The operator login button shows only when there is no token, or it is empty.
        if (requestManager.getToken() == null ||
            requestManager.getToken().isEmpty()) {
            loginButton.setVisibility(View.VISIBLE);
        } else {
            loginButton.setVisibility(View.GONE);
        }
    }

    /**
     * The checks run in order and show a toast for the first failure only. A start and a
     * destination with equal ids are rejected.
     */
    private boolean isSelectionValid() {
        if (fromCity == null) {
            showToast(getString(R.string.select_from_loc));
        } else if (toCity == null) {
            showToast(getString(R.string.select_to_loc));
        } else if (fromCity.id == toCity.id) {
            showToast(getString(R.string.from_and_to_location_same));
        } else {
            return true;
        }
        return false;
    }

    /**
     * Removes every header view, last first; the list's adapter gives the header views by position.
     */
    final void removeHistoryHeaders() {
        if (cityList != null)
            for (int i = cityList.getHeaderViewsCount() - 1; i >= 0; i--) {
                getActivity().getLayoutInflater();
                cityList.removeHeaderView(cityList.getAdapter().getView(i, null, cityList));
            }
    }

    private void goToResults() {
        Bundle b = new Bundle();
        // The key names and the yyyy-MM-dd pattern match what BusResultFragment.onCreate reads and
        // parses with the same default locale.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale
            .getDefault());
        b.putString("date", fmt.format(selectedDate.getTime()));
        b.putParcelable("fromCity", fromCity);
        b.putParcelable("toCity", toCity);
        Fragment f = new BusResultFragment();
        f.setArguments(b);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, f)
            .addToBackStack(null).commit();
    }

    private void showDatePicker() {
        new DatePickerDialog(activity, R.style.datepicker,
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    // The new Calendar keeps the current time of day, so today passes the
                    // currentTime check while any earlier day only shows the toast.
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.YEAR, year);
                    c.set(Calendar.MONTH, monthOfYear);
                    c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    if (c.before(currentTime))
                        showToast(activity.getString(R.string.past_date));
                    else {
                        selectedDate = c;
                        updateDateViews();
                    }
                }
            }, selectedDate.get(Calendar.YEAR),
            selectedDate.get(Calendar.MONTH),
            selectedDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void updateDateViews() {
        weekDayText.setText(new SimpleDateFormat("EEE", Locale.getDefault())
            .format(selectedDate.getTime()).toUpperCase());
        // Calendar.MONTH is 0-based, hence the +1 before the number is handed over with the
        // pattern "M".
        monthText.setText(activity.reformatDate(""
                + (selectedDate.get(Calendar.MONTH) + 1), "M", "MMMM")
            .toUpperCase());
        SpannableStringBuilder string = new SpannableStringBuilder(ordinalSuffix(selectedDate.get(Calendar.DAY_OF_MONTH)));
        // raise and shrink the two-letter ordinal suffix
        int start = string.length() - 2;
        int end = string.length();
        string.setSpan(new SuperscriptSpan(), start, end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new RelativeSizeSpan(.75f), start, end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dayText.setText(string);
        // INVISIBLE keeps the label's space in the layout, so the date does not shift between
        // today and other days.
        if ((selectedDate.get(Calendar.DAY_OF_YEAR) == currentTime
            .get(Calendar.DAY_OF_YEAR))
            && (selectedDate.get(Calendar.YEAR) == currentTime
            .get(Calendar.YEAR))) {
            isTodayText.setVisibility(View.VISIBLE);
        } else {
            isTodayText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only the bus/cities reply is handled. A parse exception is printed and leaves allCities
     * holding the cities parsed before it.
     */
    @Override
    public void onResponse(String module, String type, boolean success,
                              JSONObject resp) {
        super.onResponse(module, type, success, resp);
        if (module.equalsIgnoreCase("bus") && type.equalsIgnoreCase("cities")) {
            try {
                allCities.clear();
                cityNames.clear();
                // Success parses the list; a failure shows the response's "error" text. Both lists
                // are cleared first either way.
                if (success) {
                    JSONArray list = resp.getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        City city = parseCity(list.getJSONObject(i));
                        allCities.add(city);
                        cityNames.add(city.title);
                    }
                } else
                    showToast(resp.getString("error"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Matches by case-insensitive prefix, a full name included.
     */
    public void filterCities(String query) {
        query = query.toLowerCase(Locale.getDefault());
        filteredCities.clear();
        if (query.length() == 0) {
            filteredCities.addAll(allCities);
        } else {
            for (int i = 0; i < allCities.size(); i++) {
                City city = allCities.get(i);
                // Titles shorter than the query cannot match, and this check also keeps substring
                // in range; "de" matches "Delhi" but not "New Delhi".
                if (city.title.length() >= query.length()) {
                    String s = city.title.substring(0, query.length());
                    if (s.equalsIgnoreCase("" + query))
                        filteredCities.add(city);
                }
            }
        }
        // This uses errorText and cityAdapter from the open dialog, so it depends on
        // showCityDialog having run.
        if (filteredCities.size() == 0) {
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
        cityAdapter.notifyDataSetChanged();
    }

    /**
     * A no-op base for three listener interfaces that carries the target view and mode into
     * anonymous subclasses, each of which overrides only the method it needs.
     */
    public class CityPickerListener implements TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener {
        TextView targetView;
        int mode;

        public CityPickerListener(TextView targetView, int mode) {
            this.targetView = targetView;
            this.mode = mode;
        }

        public void onClick(View v) {
        }

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                long arg3) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fromTV:
                showCityDialog(1, fromText);
                break;
            case R.id.toTV:
                showCityDialog(2, toText);
                break;
            case R.id.dayRL:
                showDatePicker();
                break;
            case R.id.searchBT:
                if (isSelectionValid())
                    goToResults();
                break;
            // Operator login opens only when no token is held; otherwise a toast asks the user to
            // log out first.
            case R.id.loginOpraterBT:
                if (requestManager.getToken() == null ||
                    requestManager.getToken().isEmpty()) {
                    startActivity(new Intent(getActivity(), OperatorLoginActivity.class));
                } else
                    showToast(getString(R.string.plz_logout_coustomer));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setActionBarTitle(getString(R.string.ab_search_for_bus_tickets));
        // The city list is requested each time the view is created, including on return from the
        // back stack, and onResponse clears the old lists first.
        requestCities();
        return rootView != null ? rootView : inflater.inflate(
            R.layout.fg_psngr_home, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        initViews();
        // Both Calendars are reset whenever the view is created, so the date shown returns to
        // today after navigating back.
        currentTime = Calendar.getInstance();
        selectedDate = Calendar.getInstance();
        currentTime.add(Calendar.MINUTE, -1);
        updateDateViews();
    }
}
