/*
 * Shows the passengers booked on one bus in a list. When the session's role_id is 3, it first
 * requests a page of buses and fills a picker dialog from the reply; the bus picked there sets
 * busId and requests that bus's passengers. Other users request passengers at once, for the
 * "bus_id" argument or the default "3". Both replies come back through onResponse, told apart by
 * request tag and API name, and the passenger reply puts a new adapter on the list. onCreateView
 * sends the first request before onViewCreated binds the list views.
 */
package myrunner.app.bus.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.adapter.PassengerListAdapter;
import myrunner.app.data.BusData;
import myrunner.app.data.Passenger;
import myrunner.app.fragment.BaseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusPassengersFragment extends BaseFragment {

    private ListView listView;
    TextView emptyText;

    ArrayList<Passenger> passengers = new ArrayList<>();
    String busId = "3";

    PassengerListAdapter passengerAdapter;
    private View rootView;
    private ArrayList<BusData> buses = new ArrayList<>();
    /**
     * Next page number to request. It goes up by one on each successful bus-list reply.
     */
    private int page = 0;
    /**
     * Page limit, taken from the reply's "pageSize". fetchBusList sends only while page is at most
     * this value.
     */
    private int pageCount = 1;

    public void showBusSelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(activity.getString(R.string.plz_select_bus));
        fillBusPicker(builder);
        builder.show();
    }

    /**
     * Builds one label per bus in the order of buses, for example title "X", from "A", to "B"
     * gives "X ( A  -  B )". That order lets a tapped row index select the matching bus.
     */
    private void fillBusPicker(AlertDialog.Builder builder) {

        ArrayList<String> busList = new ArrayList<>();
        busList.clear();
        for (int i = 0; i < buses.size(); i++) {
            busList.add(buses.get(i).title + " ( " + buses.get(i).fromCity + "  -  " + buses.get(i).toCity + " )");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.list_item_booth, R.id.itemtextTV, busList);
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Index i points into buses because the labels were added in the same order.
                busId = "" + buses.get(i).id;
                fetchPassengers();
            }
        });

    }

    private void fetchPassengers() {
        requestManager.sendRequest("api/booking/passengers?id=" + busId, null, this);
    }

    private void setupList() {
        // Runs after onCreateView has already called fetchBusList. From here on, the guard passes
        // only while page is 0, until a reply sets pageCount again.
        pageCount = 0;
        listView = (ListView) rootView.findViewById(R.id.listLV);
        emptyText = (TextView) rootView.findViewById(R.id.emptyTV);
        listView.setEmptyView(emptyText);
        emptyText.setVisibility(View.GONE);
        passengerAdapter = new PassengerListAdapter(activity, 0, passengers, this);
        listView.setAdapter(passengerAdapter);

    }

    private void fetchBusList() {
        if (page <= pageCount) {
            activity.volleyHelper.sendRequest("api/bus/bus-list?page=" + page, null, this);
        }
    }

    @Override
    public void a(VolleyError error, Request request) {
        showToast(getString(R.string.problem_connect));
    }

    @Override
    public void onResponse(String reqTag, String apiUrl, boolean isSuccess, JSONObject responce) {
        super.onResponse(reqTag, apiUrl, isSuccess,  responce);
        if (reqTag.equals("bus") && apiUrl.equals("bus-list")) {
            if (isSuccess) {
                // Clears the buses so the picker lists only the page just received.
                buses.clear();
                try {
                    // page is increased before "pageSize" is read, so it moves forward even if the
                    // reply cannot be parsed.
                    page++;
                    pageCount = responce.getInt("pageSize");
                    JSONArray jsonArray = responce.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        BusData data = new BusData(Parcel.obtain());
                        JSONObject object = jsonArray.getJSONObject(i);
                        data.id = object.getInt("bus_id");
                        data.title = object.getString("bus_name");
                        // Keeps the text before the first comma, so "Pune, MH" becomes "Pune". A
                        // value with no comma is kept whole.
                        data.fromCity = object.getJSONObject("detail").getString("from_city").split(",")[0];
                        data.toCity = object.getJSONObject("detail").getString("to_city").split(",")[0];
                        buses.add(data);
                    }
                    // Reached only if every entry parsed. A JSONException skips the picker, and no
                    // toast is shown.
                    showBusSelection();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showToast(getString(R.string.no_bus_found));
            }
        } else if (apiUrl.equals("passengers") && reqTag.equals("booking")) {
            if (isSuccess) {
                JSONArray responceArr = responce.optJSONArray("list");
                // The list shows this bus's passengers only; a reply without "list" shows none.
                passengers.clear();
                // The null test sits in the loop condition, so a missing "list" runs zero passes
                // and leaves the list empty.
                for (int i = 0; responceArr != null && i < responceArr.length(); i++) {
                    JSONObject object = responceArr.optJSONObject(i);
                    Passenger passenger = new Passenger();
                    // The opt getters give 0 or "" for missing keys instead of throwing.
                    passenger.id = object.optInt("id");
                    passenger.name = object.optString("name");
                    passenger.age = object.optString("age");
                    passenger.seatNo = object.optString("seat_no");
                    passenger.gender = object.optString("gender");
                    passenger.contactNo = object.optString("contact_no");
                    passenger.paymentMethod = object.optString("payment_method");
                    passenger.bookingState = object.optString("booking_state");
                    passenger.passportNo = object.optString("passport_no");
                    passenger.identificationNo = object.optString("identification_no");
                    passenger.stoppage = object.optString("stoppage");
                    passenger.price = object.optString("price");
                    passengers.add(passenger);
                }
                passengerAdapter = new PassengerListAdapter(activity, 0, passengers, this);
                listView.setAdapter(passengerAdapter);
            } else {
                try {
                    // A failure reply without "error" makes getString throw; the exception is
                    // caught and no toast appears.
                    activity.showToast(responce.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setupActionBar("Passengers", false);
        setHasOptionsMenu(true);

        Bundle arg = getArguments();
        if (arg != null) {
            if (arg.containsKey("bus_id")) {
                // A string argument replaces the default busId before the first request uses it.
                busId = arg.getString("bus_id");
            }
        }

        // users with role 3 pick a bus first, everyone else loads passengers directly
        if (activity.session.getInt("role_id") == 3) {
            fetchBusList();
        } else {
            fetchPassengers();
        }

        return inflater.inflate(R.layout.fg_my_bookings, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // setupList reads rootView, so it can only run after the view is stored here.
        setupList();
    }
}
