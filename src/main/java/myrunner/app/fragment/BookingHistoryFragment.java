/*
 * Fetches the user's booking history from api/booking/history and shows it in a list. The request
 * is sent from onCreateView, but the list and empty-text views that the response handler writes to
 * are bound in onViewCreated, so the handler depends on those views being bound when the reply is
 * delivered. On a booking/history success, the shared bookings list is rebuilt from the JSON
 * "list" array, each entry with its nested co-passengers, and handed to a new adapter. On failure,
 * the empty text and the server's error are shown.
 */
package myrunner.app.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.adapter.BookingHistoryAdapter;
import myrunner.app.data.Booking;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingHistoryFragment extends BaseFragment {
    private ListView historyList;
    private ArrayList<Booking> bookings=new ArrayList<>();
    TextView emptyText;

    private void loadHistory(){
        requestManager.sendRequest("api/booking/history",null,this);
    }

    @Override
    public void onResponse(String tag, String method, boolean successful, JSONObject data) {
        super.onResponse(tag,method,successful,data);
        // Every response goes to the base handler first, and only the booking/history pair is
        // handled here.
        if(tag.equals("booking") && method.equals("history")){
            if(successful) {
                // Clearing first makes each successful reply replace the list rather than add to
                // it.
                bookings.clear();
                JSONArray jList = data.optJSONArray("list");
                for(int i=0;i<jList.length();i++) {
                    JSONObject jb=jList.optJSONObject(i);
                    Booking b = new Booking(Parcel.obtain());
                    // optString gives an empty string for a missing key, so absent fields come
                    // through as "" rather than null.
                    b.id =jb.optString("id");
                    b.date =jb.optString("date");
                    b.price =jb.optString("price");
                    b.busId =jb.optString("bus_id");
                    b.title =jb.optString("title");
                    b.fromCity =jb.optString("from_city");
                    b.toCity =jb.optString("to_city");
                    b.fare =jb.optString("fare");
                    b.startTime =jb.optString("start_time");
                    b.endTime =jb.optString("end_time");
                    b.estimatedTime =jb.optString("estimated_time");
                    b.busType =jb.optString("bus_type");
                    b.type =jb.optString("type");
                    b.reason =jb.optString("reason");

                    b.totalSeatsBooked =jb.optString("total_seats_booked");
                    b.createUserName =jb.optString("create_user_name");
                    b.bookingType =jb.optString("booking_type");
                    b.createTime =jb.optString("create_time");
                    b.state =jb.optString("state");

                    // Co-passengers are read when the booking has a "coPassengers" key; every
                    // booking is listed.
                    if(jb.has("coPassengers")){
                        JSONArray jCoPassengers=jb.optJSONArray("coPassengers");
                        for(int j=0;j<jCoPassengers.length();j++){
                            JSONObject jC=jCoPassengers.optJSONObject(j);
                            Booking bc=new Booking(Parcel.obtain());
                            // The id is read as a number and turned into text, so a missing or
                            // non-numeric id becomes "0" instead of "".
                            bc.id =""+jC.optInt("id");
                            bc.passengerName =jC.optString("name");
                            bc.age =jC.optString("age");
                            bc.date =jC.optString("date");
                            bc.seatNo =jC.optString("seat_no");
                            bc.contactNo =jC.optString("contact_no");
                            bc.genderId =jC.optString("gender_id");
                            bc.gender =jC.optString("gender");

                            // Co-passengers belong to their parent booking and are not added to
                            // the top-level list.
                            b.coPassengers.add(bc);
                        }
                    }
                    bookings.add(b);
                }
                // Each success sets a new adapter, built over the same bookings list.
                historyList.setAdapter(new BookingHistoryAdapter(activity,0,bookings));
            }else {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.no_booking_found_yet);
                // The "" prefix keeps the toast text a string; when the error key is absent the
                // text is empty.
                showToast("" + data.optString("error"));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The request goes out before the layout is inflated, and its reply is handled in
        // onResponse.
        loadHistory();
        activity.setupActionBar("History",false);
        View view=inflater.inflate(R.layout.fragment_history,container,false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        emptyText= ((TextView) view.findViewById(R.id.emptyTV));
        historyList= ((ListView) view.findViewById(R.id.historyLV));
    }
}
