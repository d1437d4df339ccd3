/*
 * Loads the seat layout for one bus on one date and lets the user pick seats before moving on to
 * passenger details. onViewCreated requests api/bus/layout only while the seats list is empty. The
 * reply fills that list, sets the grid's column count and attaches a SeatLayoutAdapter that shares
 * the list and is given this fragment. updateTotals rebuilds selectedSeats from the seats whose
 * isAvailable is 2 and shows their numbers and sum. The done button sends a user without a token
 * to the login screen, and otherwise passes the selection and bus data to
 * PassengerDetailsFragment.
 */
package myrunner.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.toxsl.volley.toolbox.RequestParams;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.activity.LogInSignUpActivity;
import myrunner.app.adapter.SeatLayoutAdapter;
import myrunner.app.data.BusData;
import myrunner.app.data.SeatPassenger;
import myrunner.app.data.Seat;
import myrunner.app.data.BookingInfo;
import myrunner.app.utils.ExpandableHeightGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeatSelectionFragment extends BaseFragment{
    ArrayList<Seat> seats=new ArrayList<>();
    public ArrayList<SeatPassenger> selectedSeats=new ArrayList<>();
    private BusData busData;
    /**
     * Stays at 5 until a layout reply sets it from "col".
     */
    public int columnCount=5;
    private RelativeLayout totalLayout;
    private TextView seatsTV;
    private TextView amountTV;
    private TextView doneTV;
    private View rootView;
    private ExpandableHeightGridView busGridView;
    private SeatLayoutAdapter seatAdapter;


    /**
     * Missing numeric keys read as 0, and isSet is true only when is_set is exactly 1. Only the
     * first entry of the info array is kept; an empty array makes getJSONObject(0) throw, which
     * ends the parse in onResponse's catch.
     */
    private Seat parseSeat(JSONObject jObj) throws JSONException {
        Seat seat=new Seat(Parcel.obtain());
        seat.id =jObj.optInt("id");
        seat.seatNo =jObj.optInt("seat_no");
        seat.isAvailable =jObj.optInt("is_available");
        seat.isBooked =jObj.optString("is_booked");
        seat.isOnline =jObj.optString("is_online");
        seat.isSet =jObj.optInt("is_set") == 1;
        if(jObj.has("info")){
            JSONObject bJObj=jObj.optJSONArray("info").getJSONObject(0);
            BookingInfo s =new BookingInfo(Parcel.obtain());
            s.id =bJObj.optString("id");
            s.name =bJObj.optString("name");
            s.age =bJObj.optString("age");
            s.date =bJObj.optString("date");
            s.seatNo =bJObj.optString("seat_no");
            s.contactNo =bJObj.optString("contact_no");
            s.genderId =bJObj.optString("gender_id");
            s.gender =bJObj.optString("gender");
            seat.bookingInfo = s;
        }
        return seat;
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SeatSelectionFragment() {
    }

    private void loadLayout(){
        RequestParams params=new RequestParams();
        // The layout is requested by date and bus id, both taken from the BusData argument.
        params.a("Booking[date]",busData.date);
        params.a("Booking[bus_id]",busData.id);
        requestManager.sendRequest("api/bus/layout",params,this);
    }

    private void bindViews() {
        totalLayout=((RelativeLayout)rootView.findViewById(R.id.totalRL));
        seatsTV= ((TextView) rootView.findViewById(R.id.seatTV));
        amountTV= ((TextView) rootView.findViewById(R.id.amountTV));
        doneTV= ((TextView) rootView.findViewById(R.id.doneTV));
        busGridView=((ExpandableHeightGridView) rootView.findViewById(R.id.busGV));
        busGridView.setExpanded(true);
        doneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty token counts as logged out, and the login activity receives
                // screenState set to seatScreen.
                if(requestManager.getToken() ==null || requestManager.getToken().isEmpty()){
                    showToast("Need login");
                    Intent intent=new Intent(getActivity(), LogInSignUpActivity.class);
                    intent.putExtra("screenState","seatScreen");
                    startActivity(intent);
                }else{
                    // With no seats selected, the button does nothing.
                    if(selectedSeats.size()>0)
                        openSummary();
                }
            }
        });
    }

    private void openSummary(){
        Fragment nextFrag= new PassengerDetailsFragment();
        Bundle bundle=new Bundle();
        bundle.putParcelableArrayList("seats", selectedSeats);
        bundle.putParcelable("busData",busData);
        nextFrag.setArguments(bundle);
        // Replacing this fragment and adding a back-stack entry lets back return here, where
        // onCreateView hands back the kept rootView.
        activity
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, nextFrag)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onResponse(String tag, String method, boolean successful, JSONObject data) {
        super.onResponse(tag,method,successful,data);
        if(tag.equalsIgnoreCase("bus") && method.equalsIgnoreCase("layout")){
            try {
                // The list is cleared before the success check, so a failed reply also leaves it
                // empty.
                seats.clear();
                if(successful){
                    // "col" arrives as text, so "4" gives four columns; a missing key gives "",
                    // whose parse throws and is caught below with no seats shown.
                    columnCount=Integer.parseInt(data.optString("col"));
                    JSONArray sJObjs=data.getJSONArray("list");
                    for(int i=0;i<sJObjs.length();i++){
                        Seat seat=parseSeat(sJObjs.getJSONObject(i));
                        seats.add(seat);
                    }

                    // The adapter is built once over the seats list and later replies only notify
                    // it, so the column count reaches the grid only the first time.
                    if(seatAdapter==null){
                        busGridView.setNumColumns(columnCount);
                        seatAdapter = new SeatLayoutAdapter(activity,0,seats,this);
                        busGridView.setAdapter(seatAdapter);
                    }else{
                        seatAdapter.notifyDataSetChanged();
                    }

                }else{
                    showToast(data.getString("error"));
                }
            }catch (Exception e){e.printStackTrace();}
        }
    }

    // Collects the seats with isAvailable 2, each with its fare, and shows the totals
    public void updateTotals(){
        totalLayout.setVisibility(View.VISIBLE);
        String names="";
        int amount=0;
        // The selection is rebuilt from scratch on each call, so deselected seats drop out.
        selectedSeats.clear();
        for(Seat s:seats){
            if(s.isAvailable ==2) {
                names += s.seatNo+", ";
                // Every selected seat is charged the bus's single fare. For seats 3 and 7 at fare
                // 500, names becomes "3, 7, " and amount becomes 1000.
                amount+=busData.fare;
                SeatPassenger passenger=new SeatPassenger(Parcel.obtain());
                passenger.seatNo =s.seatNo;
                passenger.price =""+busData.fare;
                selectedSeats.add(passenger);
            }
        }
        if(names.length()>0){
            // Dropping the last two characters removes the trailing ", ", turning "3, 7, " into
            // "3, 7".
            names=names.substring(0,names.length()-2);
        }
        // With nothing selected the total bar is hidden again; a fare of 0 also hides it even when
        // seats are chosen.
        if(amount==0){
            totalLayout.setVisibility(View.GONE);
        }
        seatsTV.setText(getString(R.string.seats_n,names));
        amountTV.setText(getString(R.string.money_unit,amount));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments=getArguments();
        if (arguments != null && arguments.containsKey("busData")) {
            this.busData = arguments.getParcelable("busData");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reusing the kept view after returning from the back stack keeps the grid and its adapter
        // as they were.
        if(rootView != null) { return rootView; }
        View view=inflater.inflate(R.layout.fg_bus_layout, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setting the action bar's elevation to zero removes its shadow on this screen.
        activity.getSupportActionBar().setElevation(0.0F);
        rootView=view;
        // The seats list lives on the fragment instance, so coming back from passenger details
        // does not reload the layout.
        if(seats.size()==0)
            loadLayout();
        // bindViews rewires the views and the done listener each time onViewCreated runs,
        // including when rootView is reused.
        bindViews();
    }
}
