/*
 * Lists the passengers booked on a bus, one row each with seat, name, gender, age, contact,
 * payment method, booking state and pickup stop. getView reuses or inflates a row, and bindView
 * fills it from the list given to the constructor. The document line switches between passport
 * number and identification number depending on whether passportNo is empty.
 */
package myrunner.app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;
import myrunner.app.data.Passenger;
import myrunner.app.bus.search.BusPassengersFragment;

/**
* This class is used as a adapter for passenger list.
*/
public class PassengerListAdapter
       extends ArrayAdapter<Passenger> {

    private BaseActivity activity;
    BusPassengersFragment passengerListener;

    private ArrayList<Passenger> passengers = new ArrayList<>();

    public PassengerListAdapter(BaseActivity activity, int resource, ArrayList<Passenger> passengers, BusPassengersFragment listener) {
        super(activity, resource, passengers);
        this.activity = activity;
        this.passengers = passengers;
        this.passengerListener = listener;
    }

    private View createView(ViewGroup viewGroup) {
        return activity.getLayoutInflater().inflate(R.layout.adapter_passenger_list, viewGroup, false);
    }

    /**
     * All fields are reset on each call, which keeps recycled rows from showing another
     * passenger's data.
     */
    private void bindView(final int position, View view) {
        TextView seatNoTv = (TextView) view.findViewById(R.id.seatNo);
        TextView passengerNameTv = (TextView) view.findViewById(R.id.PssangerName);
        TextView genderTv = (TextView) view.findViewById(R.id.gender);
        TextView ageTv = (TextView) view.findViewById(R.id.age);
        TextView conatcNoTv = (TextView) view.findViewById(R.id.conatcNo);
        TextView paymentTv = (TextView) view.findViewById(R.id.paymentTv);
        TextView stateTv = (TextView) view.findViewById(R.id.stateTV);
        TextView passportTv = (TextView) view.findViewById(R.id.passportTV);
        TextView passportNoTv = (TextView) view.findViewById(R.id.passportNoTV);
        TextView identityTv = (TextView) view.findViewById(R.id.identityTV);
        TextView pickupTv = (TextView) view.findViewById(R.id.pickupTV);

        seatNoTv.setText(passengers.get(position).seatNo);
        passengerNameTv.setText(passengers.get(position).name);
        genderTv.setText(passengers.get(position).gender);
        ageTv.setText(passengers.get(position).age);
        conatcNoTv.setText(passengers.get(position).contactNo);
        paymentTv.setText(passengers.get(position).paymentMethod);
        stateTv.setText(passengers.get(position).bookingState);
        pickupTv.setText(passengers.get(position).stoppage);

        // An empty passportNo selects the identification layout; for "" the label reads
        // "Identification No", the passport view is hidden and the identity view is shown. A null
        // passportNo would make equals throw.
        if (passengers.get(position).passportNo.equals("")){
            passportNoTv.setText("Identification No");
            passportTv.setVisibility(View.GONE);
            identityTv.setVisibility(View.VISIBLE);
        }else {
            passportNoTv.setText("Passport No");
            passportTv.setVisibility(View.VISIBLE);
            identityTv.setVisibility(View.GONE);
        }
        // Both numbers are written whatever the branch, so the hidden view still holds its value.
        passportTv.setText(passengers.get(position).passportNo);
        identityTv.setText(passengers.get(position).identificationNo);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A null view means nothing to recycle; a reused row is rebound in full.
        if (view == null)
            view = createView(viewGroup);

        bindView(position, view);

        return view;
    }
}
