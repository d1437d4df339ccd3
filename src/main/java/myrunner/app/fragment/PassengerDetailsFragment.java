/*
 * Collects passenger details for each selected seat and submits a booking to pay now or pay later.
 * onCreate reads the "seats" list and "busData", and onViewCreated builds one form row per seat
 * and titles the action bar with the route. Both buttons first run validatePassengers, which
 * copies row fields into the seat objects. Pay now posts to "api/booking/add" and opens the
 * returned payment URL. Pay later asks for confirmation, posts to "api/booking/pay-later" and
 * shows the bookings list. Row i must match seat i, since validation reads each row by index.
 */
package myrunner.app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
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
import myrunner.app.utils.AppConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengerDetailsFragment extends BaseFragment {

    /**
     * Stored in onViewCreated; setupViews finds every form view from it.
     */
    private View rootView;
    private LinearLayout passengerList;
    private EditText emailEditText;
    private EditText phoneEditText;

    /**
     * These seats were passed in the arguments. validatePassengers fills each seat's passenger
     * fields in place, and both submit methods read those fields.
     */
    private ArrayList<SeatPassenger> seats;
    private BusData busData;

    private void setupViews() {
        passengerList = (LinearLayout) rootView.findViewById(R.id.listLL);
        Button payNowButton = (Button) rootView.findViewById(R.id.payNowBT);
        Button payLaterButton = (Button) rootView.findViewById(R.id.payLaterBT);
        emailEditText = (EditText) rootView.findViewById(R.id.emailET);
        phoneEditText = (EditText) rootView.findViewById(R.id.phoneET);
        // The contact fields start with the session's "email" and "contact" values. They are sent
        // as the booking email and emergency number.
        emailEditText.setText(activity.session.getString("email"));
        phoneEditText.setText(activity.session.getString("contact"));
        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation must run first because it copies the typed names, ages and phones
                // into seats. Skipping it would send whatever the seat objects held before.
                if (validatePassengers()) {
                    bookNow();
                }
            }
        });
        payLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validatePassengers()) {
                    // Pay later goes through a confirmation dialog, and only Confirm submits.
                    showConfirmDialog();
                }
            }
        });
        // One row is added per seat, in seat order, so passengerList.getChildAt(i) in
        // validatePassengers matches seats.get(i).
        for (int index = 0; index < seats.size(); index++) {
            View view = View.inflate(activity, R.layout.adapter_pass_detail_fill, null);
            TextView passTypeText = (TextView) view.findViewById(R.id.passTypeTV);
            TextView seatNoText = (TextView) view.findViewById(R.id.seatNoTV);

            // The first row is labelled the primary passenger and every later row a co-passenger.
            passTypeText.setText(index == 0 ? getString(R.string.primary_psngr) : getString(R.string.co_psngr));
            seatNoText.setText(activity.getString(R.string.seat_no_, seats.get(index).seatNo));
            passengerList.addView(view);
        }
    }

    private void submitPayLater() {
        String email = emailEditText.getText().toString().trim();
        String emgNumber = phoneEditText.getText().toString().trim();
        String date = busData.date;
        String totalSeats = seats.size() + "";
        // The price sent is the fare of all the seats.
        String price = busData.fare * seats.size() + "";
        String busId = busData.id + "";

        // Every seat, including the primary passenger, goes into this array, which is sent as a
        // JSON string in a single form field.
        JSONArray copassenger = new JSONArray();
        for (int index = 0; index < seats.size(); index++) {
            JSONObject passenger = new JSONObject();
            try {
                passenger.put("name", seats.get(index).name);
                passenger.put("age", seats.get(index).age);
                passenger.put("gender_id", seats.get(index).genderId);
                passenger.put("contact_no", seats.get(index).contactNo);
                passenger.put("seat_no", seats.get(index).seatNo);

                passenger.put("passport_no", seats.get(index).passportNo);
                passenger.put("identification_no", seats.get(index).identificationNo);


                copassenger.put(passenger);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        RequestParams requestParams = new RequestParams();
        requestParams.a("Booking[email]", email);
        requestParams.a("Booking[emergency_no]", emgNumber);
        requestParams.a("Booking[date]", date);
        // Only the pay-later request sends this payment method; submitBooking omits the field.
        requestParams.a("Booking[payment_method]", AppConstants.PAYMENT_METHOD);
        requestParams.a("Booking[total_seat_booked]", totalSeats);
        requestParams.a("Booking[price]", price);
        requestParams.a("Booking[bus_id]", busId);
        requestParams.a("Booking[stoppage_id]", busData.selectedStopId);
        requestParams.a("Booking[coPassengers]", copassenger.toString());
        requestManager.sendRequest("api/booking/pay-later", requestParams, this);
    }

    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.confirmation));
        builder.setMessage(getString(R.string.kindly_confirm));
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes before the request is sent. The No button only closes it and
                // leaves the form as it was.
                dialog.dismiss();
                submitPayLater();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onResponse(String tag, String endPoint, boolean requestStatus, JSONObject jsonResponse) {
        super.onResponse(tag, endPoint, requestStatus, jsonResponse);
        // Tags and endpoints are compared ignoring case. A successful add opens the payment page
        // with "pay_url", and a successful pay-later shows the server message and opens the
        // bookings list. A failure in either case shows the server's "error" text.
        if (tag.equalsIgnoreCase("booking") && endPoint.equalsIgnoreCase("add")) {
            if (requestStatus) {
                openPaymentPage(jsonResponse.optString("pay_url"));
            } else {
                showToast("" + jsonResponse.optString("error"));
            }
        } else if (tag.equalsIgnoreCase("booking") && endPoint.equalsIgnoreCase("pay-later")) {
            if (requestStatus) {
                showToast("" + jsonResponse.optString("message"));
                openBookingList();
            } else {
                showToast("" + jsonResponse.optString("error"));
            }
        }
    }

    private void openPaymentPage(String payUrl) {
        PaymentFragment paymentFragment = new PaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", payUrl);
        bundle.putString("status", "customerBooking");
        paymentFragment.setArguments(bundle);
        // The payment page replaces the host container and is added to the back stack, so Back
        // returns to this form.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, paymentFragment).addToBackStack(null).commit();
    }

    private void bookNow()
    {
        submitBooking("");
    }

    public void submitBooking(String status) {
        String email = emailEditText.getText().toString().trim();
        String emgNumber = phoneEditText.getText().toString().trim();
        String date = busData.date;
        String totalSeats = seats.size() + "";
        // The price is the per-seat fare times the seat count: a fare of 25 with 3 seats gives 75.
        // Appending "" turns the product into a string.
        String price = busData.fare * seats.size() + "";
        String busId = busData.id + "";

        JSONArray copassenger = new JSONArray();
        for (int index = 0; index < seats.size(); index++) {
            JSONObject passenger = new JSONObject();
            try {
                passenger.put("name", seats.get(index).name);
                passenger.put("age", seats.get(index).age);
                passenger.put("gender_id", seats.get(index).genderId);
                passenger.put("contact_no", seats.get(index).contactNo);
                passenger.put("seat_no", seats.get(index).seatNo);

                passenger.put("passport_no", seats.get(index).passportNo);
                passenger.put("identification_no", seats.get(index).identificationNo);


                copassenger.put(passenger);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // These are the same fields as the pay-later request minus the payment method. The reply
        // is handled in the "booking"/"add" branch of onResponse.
        RequestParams requestParams = new RequestParams();
        requestParams.a("Booking[email]", email);
        requestParams.a("Booking[emergency_no]", emgNumber);
        requestParams.a("Booking[date]", date);
        requestParams.a("Booking[total_seat_booked]", totalSeats);
        requestParams.a("Booking[price]", price);
        requestParams.a("Booking[bus_id]", busId);
        requestParams.a("Booking[coPassengers]", copassenger.toString());
        requestParams.a("Booking[stoppage_id]", busData.selectedStopId);

        requestManager.sendRequest("api/booking/add", requestParams, this);
    }

    public void displayMessage(String message) {
        showToast(message);
    }

    public void requestBooking(String status) {
        submitBooking(status);
    }

    private void openBookingList() {
        BookingsFragment bookingsFragment = new BookingsFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Clear the whole back stack before showing the bookings list
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The bookings list then replaces the container in a new back-stack entry.
        fragmentManager.beginTransaction().replace(R.id.container, bookingsFragment).addToBackStack(null).commit();
    }

    /**
     * Checks the rows in order and stops at the first invalid field with a message naming its
     * seat. A seat's fields are copied into its SeatPassenger only when that seat passes. With no
     * seats it returns false, so nothing gets submitted.
     */
    private boolean validatePassengers() {
        // Any failing row returns at once, so reaching the end means every row passed.
        boolean validated = false;
        for (int index = 0; index < seats.size(); index++) {
            View view = passengerList.getChildAt(index);
            EditText nameText = (EditText) view.findViewById(R.id.nameET);
            EditText ageText = (EditText) view.findViewById(R.id.ageET);
            EditText passportNoEdityext = (EditText) view.findViewById(R.id.passportET);
            EditText identificationNoET = (EditText) view.findViewById(R.id.identificationET);
            RadioButton maleRadioButton = (RadioButton) view.findViewById(R.id.maleRB);
            // This lookup runs inside the row, so it is that passenger's own phone box, separate
            // from the booking contact field.
            EditText phoneEditText = (EditText) view.findViewById(R.id.phoneET);

            if (nameText.getText().toString().trim().isEmpty()) {
                showToast(getString(R.string.plz_enter_seat, seats.get(index).seatNo, getString(R.string.psngr_name)));
                return false;
            } else if (ageText.getText().toString().trim().isEmpty()) {
                showToast(getString(R.string.plz_enter_seat, seats.get(index).seatNo, getString(R.string.psngr_age)));
                return false;
            } else if(passportNoEdityext.getText().toString().trim().isEmpty() && identificationNoET.getText().toString().trim().isEmpty()) {
                showToast(getString(R.string.plz_enter_seat, seats.get(index).seatNo, getString(R.string.passport_or_identification)));
                return false;
            } else if (phoneEditText.getText().toString().equalsIgnoreCase("+263") || phoneEditText.getText().toString().trim().isEmpty()) {
                showToast(getString(R.string.plz_enter_seat, seats.get(index).seatNo, getString(R.string.psngr_cntct)));
                return false;
            } else if (!phoneEditText.getText().toString().startsWith("+")) {
                showToast(getString(R.string.phone_number_country_code));
                return false;
            } else {
                seats.get(index).name = nameText.getText().toString();
                seats.get(index).age = ageText.getText().toString();
                // The gender id is 1 when the male radio is checked, and 2 otherwise, including
                // when no radio is checked.
                seats.get(index).genderId = maleRadioButton.isChecked() ? 1 : 2;
                seats.get(index).contactNo = phoneEditText.getText().toString();

                // Both ID fields are stored even when one is empty, and both submit methods send
                // both.
                seats.get(index).identificationNo = identificationNoET.getText().toString();
                seats.get(index).passportNo = passportNoEdityext.getText().toString();

                validated = true;
            }
        }

        return validated;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Both values are read only when "seats" is present, and setupViews later loops over
        // seats.
        if (bundle != null && bundle.containsKey("seats")) {
            seats = bundle.getParcelableArrayList("seats");
            busData = bundle.getParcelable("busData");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fg_passenger_details_fill, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        setupViews();
        String fromTitle = "";
        String toTitle = "";

        // For a title containing a comma, the text before the first space is kept with commas
        // removed, so "Springfield, North" gives "Springfield". A title without a comma leaves
        // that side empty.
        if (busData.fromCityInfo.title.contains(",")) {
            fromTitle = busData.fromCityInfo.title.substring(0, busData.fromCityInfo.title.indexOf(" ")).replace(",", "");
        }
        if (busData.toCityInfo.title.contains(",")) {
            toTitle = busData.toCityInfo.title.substring(0, busData.toCityInfo.title.indexOf(" ")).replace(",", "");
        }
        // The _to_ string sits between the two shortened city names.
        setActionBarTitle(fromTitle + getString(R.string._to_) + toTitle);
    }
}
