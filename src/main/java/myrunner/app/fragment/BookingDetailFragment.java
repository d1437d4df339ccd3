/*
 * Shows the passengers of one booking in a list built from the "mybooking" list passed in the
 * arguments. onCreateView reads that list and a "bus_id" string. onViewCreated then wraps the list
 * in a PassengerDetailAdapter and binds the add-review button.
 */
package myrunner.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.adapter.PassengerDetailAdapter;
import myrunner.app.data.Booking;

public class BookingDetailFragment extends BaseFragment {

    ListView bookingList;
    ArrayList<Booking> bookings = new ArrayList<>();
    private Button addReviewButton;
    String busId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These are read in onCreateView, so the arguments must be set before the fragment is
        // shown. The parcelable list replaces the empty list created with the field.
        bookings = getArguments().getParcelableArrayList("mybooking");
        busId = getArguments().getString("bus_id");
        return inflater.inflate(R.layout.fg_my_bookings_detail, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bookingList = (ListView) view.findViewById(R.id.bookingDetailLV);
        addReviewButton = (Button) view.findViewById(R.id.addReviewBT);

        // The adapter receives the bookings list taken from the arguments.
        PassengerDetailAdapter bookingAdapter = new PassengerDetailAdapter(activity, 0, bookings);
        bookingList.setAdapter(bookingAdapter);
        addReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


    }
}
