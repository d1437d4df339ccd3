/*
 * Shows one booking's ticket. onCreateView sets the title and reads the required "bookingId"
 * argument, and onViewCreated binds the views before sending the view-ticket request, since the
 * reply handler writes into them. onResponse fills the ticket number, cities, booking and travel
 * dates and departure time. When the ticket has passengers, it also rebuilds the passenger list
 * and sets a new TicketAdapter over it. Failures are shown as the server's error text.
 */
package myrunner.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.adapter.TicketAdapter;
import myrunner.app.data.Passenger;
import myrunner.app.utils.NestedListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketViewFragment extends BaseFragment {

    NestedListView passengersList;
    TextView bookingDateText,travelDateText,seatNoText,nameText,ageText,contactText;
    TextView busCompanyText,timeDurationText,ticketNoText,pickupText,arrivalCityText,departureTimeText;
    /**
     * Replaced with a new adapter on each reply that has passengers; the fragment itself is passed
     * in as well.
     */
    TicketAdapter passengerAdapter;
    private String bookingId;
    String viewerUrlPrefix = "https://docs.google.com/gview?embedded=true&url=";
    private ArrayList<Passenger> passengers=new ArrayList<>();



    private void bindViews(View view)
    {
        ticketNoText=(TextView)view.findViewById(R.id.ticketNoTV);
        bookingDateText=(TextView)view.findViewById(R.id.bookingDateTV);
        travelDateText=(TextView)view.findViewById(R.id.travelDateTV);
        seatNoText=(TextView)view.findViewById(R.id.seatNoTV);
        nameText=(TextView)view.findViewById(R.id.nameTV);
        ageText=(TextView)view.findViewById(R.id.ageTV);
        contactText=(TextView)view.findViewById(R.id.contactTV);
        busCompanyText=(TextView)view.findViewById(R.id.busCompanyTV);
        pickupText=(TextView)view.findViewById(R.id.pickupTV);
        arrivalCityText=(TextView)view.findViewById(R.id.arrivalCityTV);
        timeDurationText=(TextView)view.findViewById(R.id.timeDurationTV);
        departureTimeText=(TextView)view.findViewById(R.id.departureTimeTV);
        passengersList=(NestedListView)view.findViewById(R.id.passengersDetailNLV);




    }

    /**
     * bookingId comes from onCreateView, which must run first; its value is appended to the query
     * unchanged.
     */
    private void loadTicket() {
              activity.volleyHelper.sendRequest( "api/booking/view-ticket?id="+ bookingId, null, this);

        }

    @Override
    public void onResponse(String module, String action, boolean success, JSONObject response) {
        super.onResponse(module, action, success, response);
        if(action.equals("view-ticket") && module.equals("booking")) {
            if(success) {
                try {
                    // getString throws if any of these top-level fields is missing, which skips
                    // every setText below; the catch only logs it.
                    JSONObject ticket = response.getJSONObject("ticket");
                    String date = ticket.getString("date");
                    String from_city=ticket.getString("from_city");
                    String to_city=ticket.getString("to_city");
                    String estimatedTime=ticket.getString("estimated_time");
                    String date_travel=ticket.getString("date_travel");
                    String departureTime=ticket.getString("departure_time");
                    String ticketNumber=ticket.getString("ticket_number");
                    // The passenger list is optional, and passenger fields use opt* with defaults.
                    // The field list is refilled on each response, so a reload shows each once.
                    if (ticket.has("passengers")) {
                        this.passengers.clear();
                        JSONArray passengers = ticket.getJSONArray("passengers");
                        for (int i = 0; i < passengers.length(); i++) {
                            JSONObject passngerData = passengers.getJSONObject(i);
                            Passenger passenger = new Passenger();
                            // optInt gives 0 and optString an empty string for a missing key, so a
                            // partial passenger entry still gets a row.
                            passenger.id = passngerData.optInt("id");
                            passenger.name = passngerData.optString("name");
                            passenger.age= passngerData.optString("age");
                            passenger.contactNo=passngerData.optString("contact_no");
                            passenger.seatNo = passngerData.optString("seat_no");
                            passenger.busCompany=passngerData.optString("bus_company");
                            passenger.paymentMethod=passngerData.optString("payment_method");
                            this.passengers.add(passenger);


                        }
                        // A new adapter is set each time rather than notifying the old one.
                        passengerAdapter = new TicketAdapter(activity, 0, this.passengers, this);
                        passengersList.setAdapter(passengerAdapter);

                    }
                    ticketNoText.setText("Ticket No: " + ticketNumber);
                    pickupText.setText("From City: " + from_city);
                    arrivalCityText.setText("To City: " + to_city);
                    bookingDateText.setText("Booking Date: " + date);
                    travelDateText.setText("Travel Date: " +date_travel);
                    // Departure time is shown bare, with no label.
                    departureTimeText.setText("" + departureTime);
                }
            catch (JSONException e)
            {
                e.printStackTrace();
            }


            }
            else
            {
                // An error reply without an "error" field shows nothing; the exception is only
                // logged.
                try {
                    showToast(response.getString("error"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();

                }
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setupActionBar("View Ticket", false);
        Bundle bundle=getArguments();
        // getArguments must not be null here, and the bundle should carry the bookingId that
        // loadTicket sends.
        bookingId=bundle.getString("bookingId");
        return inflater.inflate(R.layout.fragment_ticket_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound before the request, so the reply handler can write into them.
        bindViews(view);
        loadTicket();

    }
}
