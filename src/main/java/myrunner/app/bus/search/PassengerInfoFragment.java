/*
 * Collects name, age, gender, contact and identity details for each seat chosen on the seat map,
 * plus a pickup point, and books them either as cash or through online payment. The passengers
 * list and busData arrive as arguments. initViews draws one form row per passenger in list order,
 * and validatePassengers reads those rows back by index into the same SeatPassenger objects. Both
 * booking paths send the same Booking fields and differ only in endpoint. onResponse then either
 * reopens the seat map for the booked date or opens the returned payment URL, while pickupId and
 * pickupName are shared between the pickup dialog and the request builders.
 */
package myrunner.app.bus.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.toxsl.volley.toolbox.RequestParams;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.data.BusData;
import myrunner.app.data.SeatPassenger;
import myrunner.app.fragment.BaseFragment;
import myrunner.app.fragment.PaymentFragment;
import myrunner.app.utils.AppConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengerInfoFragment extends BaseFragment {
    TextView pickupPointText;
    Button cashButton;
    Button onlineButton;
    /**
     * Kept as a field so the OK handler can build and show the dialog again when no pickup point
     * was chosen.
     */
    public AlertDialog.Builder pickupDialog;

    private View rootView;
    private LinearLayout passengerListLayout;
    private ArrayList<SeatPassenger> passengers;
    private BusData busData;
    /**
     * Empty until a pickup point is tapped. It is sent as Booking[stoppage_id] whatever its value,
     * since validation does not look at it.
     */
    String pickupId = "";
    String pickupName = "";

    private void initViews() {
        passengerListLayout = (LinearLayout) rootView.findViewById(R.id.listLL);
        cashButton = (Button) rootView.findViewById(R.id.cashBT);
        pickupPointText = (TextView) rootView.findViewById(R.id.pickupTV);
        onlineButton = (Button) rootView.findViewById(R.id.onlinePayment);

        pickupPointText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPickupPoints(busData);
            }
        });

        cashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validatePassengers()) {
                    showConfirmDialog();
                }
            }
        });

        onlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validatePassengers()) {
                    payOnline();
                }
            }
        });

        // Rows are added in passenger order and must be the layout's only children, because
        // validatePassengers finds row i with getChildAt(i).
        for (int i = 0; i < passengers.size(); i++) {
            View itemView = View.inflate(activity, R.layout.adapter_pass_detail_fill, null);

            TextView passengerTypeText = (TextView) itemView.findViewById(R.id.passTypeTV);
            TextView seatNoText = (TextView) itemView.findViewById(R.id.seatNoTV);

            // Only the first row is labelled primary passenger; every later row is a co-passenger.
            passengerTypeText.setText(i==0?getString(R.string.primary_psngr):getString(R.string.co_psngr));
            seatNoText.setText(activity.getString(R.string.seat_no_, passengers.get(i).seatNo));

            passengerListLayout.addView(itemView);
        }

    }

    private void openWebPayment(String url) {
        PaymentFragment fragment = new PaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        // Unlike BusDetailsFragment's version, this also passes a "status" of operatorBooking to
        // the payment screen.
        bundle.putString("status", "operatorBooking");
        fragment.setArguments(bundle);

        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The price is the bus's fare for each passenger. With a fare of 10 and three seats, "30" is
     * sent.
     */
    private void submitCashBooking() {
        String date = busData.date;
        // The seat count and total price are sent as strings.
        String seatBooked = "" + passengers.size();
        String price = "" + busData.fare * passengers.size();
        String busId = "" + busData.id;

        JSONArray passengerListJson = new JSONArray();
        for (int i = 0; i < passengers.size(); i++) {
            JSONObject passenger = new JSONObject();
            try {
                passenger.put("name", passengers.get(i).name);
                passenger.put("age", passengers.get(i).age);
                passenger.put("gender_id", passengers.get(i).genderId);
                passenger.put("contact_no", passengers.get(i).contactNo);
                passenger.put("seat_no", passengers.get(i).seatNo);
                passenger.put("passport_no", passengers.get(i).passportNo);
                passenger.put("identification_no", passengers.get(i).identificationNo);

                passengerListJson.put(passenger);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        RequestParams params = new RequestParams();
        params.a("Booking[date]", date);
        params.a("Booking[total_seat_booked]", seatBooked);
        params.a("Booking[price]", price);
        params.a("Booking[bus_id]", busId);
        params.a("Booking[stoppage_id]", pickupId);
        // Passengers travel as one JSON array string, carrying the seat number and the details
        // that validatePassengers copied in.
        params.a("Booking[coPassengers]", passengerListJson.toString());

        requestManager.sendRequest("api/booking/cash-booking", params, this);
    }

    /**
     * The online path posts the booking first; payment opens only once the server replies with
     * pay_url.
     */
    private void payOnline() {
        submitOperatorBooking();
    }

    /**
     * Checks rows in order and stops at the first problem, with a toast naming that seat and
     * field. Each row that passes is copied into its SeatPassenger before the next is checked, so
     * a failure at row 2 of 3 leaves row 1 updated. The result is true only when the last row
     * passes; an empty passenger list returns false.
     */
    private boolean validatePassengers() {
        // validate first and share data with all passengers
        boolean isValid = false;
        for (int i = 0; i < passengers.size(); i++) {
            View itemView = passengerListLayout.getChildAt(i);
            EditText nameText = (EditText) itemView.findViewById(R.id.nameET);
            EditText ageText = (EditText) itemView.findViewById(R.id.ageET);
            RadioButton maleButton = (RadioButton) itemView.findViewById(R.id.maleRB);
            EditText phoneText = (EditText) itemView.findViewById(R.id.phoneET);
            EditText passportText = (EditText) itemView.findViewById(R.id.passportET);
            EditText identityText = (EditText) itemView.findViewById(R.id.identificationET);

            if (nameText.getText().toString().trim().isEmpty()) {
                showToast(getString(R.string.plz_enter_seat, passengers.get(i).seatNo, getString(R.string.psngr_name)));
            } else if (ageText.getText().toString().trim().isEmpty()) {
                showToast(getString(R.string.plz_enter_seat, passengers.get(i).seatNo, getString(R.string.psngr_age)));
            } else if (Integer.valueOf(ageText.getText().toString().trim()) > 100) {
                showToast(getString(R.string.please_enter_valid_seat, passengers.get(i).seatNo, getString(R.string.psngr_age)));
            } else if ((passportText.getText().toString().trim().isEmpty()) && (identityText.getText().toString().trim().isEmpty())) {
                showToast(getString(R.string.plz_enter_seat, passengers.get(i).seatNo, getString(R.string.identification_no)));
            } else if (phoneText.getText().toString().equalsIgnoreCase("+263") || phoneText.getText().toString().trim().isEmpty()) {
                showToast(getString(R.string.plz_enter_seat, passengers.get(i).seatNo, getString(R.string.psngr_cntct)));
            } else if (!phoneText.getText().toString().startsWith("+")) {
                showToast(getString(R.string.phone_number_country_code));
            } else {
                // isValid turns true only on the last row. The continue moves on to the next row,
                // while every failure branch falls through to return false.
                isValid = i == (passengers.size() - 1);

                // share data to passengers
                passengers.get(i).name = nameText.getText().toString();
                passengers.get(i).age = ageText.getText().toString();
                // Gender is 1 when the male button is checked and 2 otherwise, including when
                // neither button is checked.
                passengers.get(i).genderId = maleButton.isChecked() ? 1 : 2;
                passengers.get(i).contactNo = phoneText.getText().toString();
                passengers.get(i).identificationNo = identityText.getText().toString();
                passengers.get(i).passportNo = passportText.getText().toString();
                continue;
            }
            return false;
        }

        return isValid;
    }

    private void showConfirmDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle("Confirmation");
        builder.setMessage(getString(R.string.kindly_confirm_booking));
        // Only Confirm submits the cash booking; the negative button just closes the dialog.
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                submitCashBooking();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onResponse(String method, String operation, boolean success, JSONObject response) {
        super.onResponse(method, operation, success, response);

        if (method.equalsIgnoreCase("booking") && operation.equalsIgnoreCase("cash-booking")) {
            if (success) {
                showToast("" + response.optString("message"));
                // On success, a new seat map for the operator's bus, taken from the session, is
                // added for the same date, so its loads and refreshes use busData.date as
                // booking_date. It is not put on the back stack.
                BusDetailsFragment fragment = new BusDetailsFragment();
                Bundle b = new Bundle();
                b.putString("bus_id", activity.session.getString(AppConstants.operatorBusIdKey));
                b.putString("date", busData.date);
                fragment.setArguments(b);

                activity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, fragment)
                        .commit();
            } else {
                showToast("" + response.optString("error"));
            }
        } else if (method.equalsIgnoreCase("booking") && operation.equalsIgnoreCase("operator-booking")) {
            if (success) {
                // An operator booking replies with a payment URL, which opens in PaymentFragment.
                openWebPayment(response.optString("pay_url"));
            } else {
                showToast(response.optString("error"));
            }
        }
    }

    /**
     * Holds a BusData for the dialog handlers. Its own onClick does nothing, so it is used only
     * through the anonymous subclasses in showPickupPoints.
     */
    class PickupClickListener implements DialogInterface.OnClickListener{
        BusData busData;
        PickupClickListener(BusData busData){
            this.busData = busData;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }

    public void showPickupPoints(final BusData busData) {

        // With no stoppages, only a toast is shown and pickupId keeps its current value.
        if(busData.stoppages.size() == 0){
            showToast("No Pickup point..");
        }else{

            String[] pickupPointNames = new String[busData.stoppages.size()];
            for(int i = 0; i < busData.stoppages.size(); i++){
                pickupPointNames[i] = busData.stoppages.get(i).location;
            }

            pickupDialog = new AlertDialog.Builder(activity);
            pickupDialog.setTitle(R.string.choose_a_pick_point);
            // Not cancelable, so the dialog can be closed only through OK.
            pickupDialog.setCancelable(false);
            // No item starts checked (-1). A tap stores that stop's id and name at once, before
            // OK: with stops A, B and C, tapping the third sets pickupId to C's stopId. The which
            // <= 0 branch maps index 0 and any negative index to the first stop.
            pickupDialog.setSingleChoiceItems(pickupPointNames, -1, new PickupClickListener(busData){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which <= 0){
                        pickupId = busData.stoppages.get(0).stopId;
                        pickupName = busData.stoppages.get(0).location;
                    }else{
                        pickupId = busData.stoppages.get(which).stopId;
                        pickupName = busData.stoppages.get(which).location;
                    }
                }
            });
            pickupDialog.setPositiveButton("OK", new PickupClickListener(busData){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK with nothing chosen builds and shows the dialog again from the same
                    // builder and asks the user to pick a stop.
                    if(pickupId.isEmpty()){
                        pickupDialog.create().show();
                        showToast(getString(R.string.please_select_pick_stop));
                    }else{
                        pickupPointText.setText("Pickup Point: "+pickupName);
                    }
                }
            });
            pickupDialog.create().show();
        }
    }

    /**
     * Sends the same fields as the cash booking, including the total price, to the
     * operator booking endpoint.
     */
    public void submitOperatorBooking() {
        String date = busData.date;
        String seatBooked = "" + passengers.size();
        String price = "" + busData.fare * passengers.size();
        String busId = "" + busData.id;

        JSONArray passengerListJson = new JSONArray();
        for (int i = 0; i < passengers.size(); i++) {
            JSONObject passenger = new JSONObject();
            try {
                passenger.put("name", passengers.get(i).name);
                passenger.put("age", passengers.get(i).age);
                passenger.put("gender_id", passengers.get(i).genderId);
                passenger.put("contact_no", passengers.get(i).contactNo);
                passenger.put("seat_no", passengers.get(i).seatNo);
                passenger.put("passport_no", passengers.get(i).passportNo);
                passenger.put("identification_no", passengers.get(i).identificationNo);

                passengerListJson.put(passenger);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        RequestParams params = new RequestParams();
        params.a("Booking[date]", date);
        params.a("Booking[total_seat_booked]", seatBooked);
        params.a("Booking[price]", price);
        params.a("Booking[bus_id]", busId);
        params.a("Booking[stoppage_id]", pickupId);
        params.a("Booking[coPassengers]", passengerListJson.toString());

        // Replies come back to onResponse as booking/operator-booking.
        requestManager.sendRequest("api/booking/operator-booking", params, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity.setupActionBar("Passenger Info", false);

        Bundle b = getArguments();
        // passengers and busData are read only when "seats" is present; initViews and both booking
        // methods use them.
        if (b != null && b.containsKey("seats")) {
            passengers = b.getParcelableArrayList("seats");
            busData = b.getParcelable("busData");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fg_operator_booking_details_fill, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView must be set before initViews, which finds every view through it.
        rootView = view;

        initViews();
    }

}
