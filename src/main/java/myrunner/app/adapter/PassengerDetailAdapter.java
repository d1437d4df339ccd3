/*
 * Lists a booking's passengers, where each Booking entry supplies one passenger's name, phone, age
 * and seat number. getView reuses or inflates a row, and bindView fills it and makes the row's
 * radio buttons non-clickable, so the list is for display only.
 */
package myrunner.app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;
import myrunner.app.data.Booking;

/**
* This class is used as a adapter for booking detail.
*/
public class PassengerDetailAdapter
       extends ArrayAdapter<Booking> {

    BaseActivity activity;

    ArrayList<Booking> items = new ArrayList<>();

    public PassengerDetailAdapter(BaseActivity activity, int resource, ArrayList<Booking> items) {
        super(activity, resource, items);
        this.activity = activity;
        this.items = items;
    }

    private View createView(ViewGroup viewGroup) {
        return activity.getLayoutInflater().inflate(R.layout.adapter_booking_detail, viewGroup, false);
    }

    /**
     * Every field is rewritten on each call because the row may be recycled from another
     * passenger.
     */
    private void bindView(final int position, View view) {
        TextView nameTv = (TextView) view.findViewById(R.id.nameTV);
        TextView phoneTv = (TextView) view.findViewById(R.id.phoneTV);
        TextView ageTv = (TextView) view.findViewById(R.id.ageTV);
        TextView seatNoTv = (TextView) view.findViewById(R.id.seatNoTV);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioRG);

        // The first two children of the radio group are made non-clickable so the user cannot
        // toggle them here; nothing in this adapter sets which one is checked.
        radioGroup.getChildAt(0).setClickable(false);
        radioGroup.getChildAt(1).setClickable(false);
        nameTv.setText(items.get(position).passengerName);
        phoneTv.setText(items.get(position).contactNo);
        ageTv.setText(items.get(position).age);
        // The seat_no string is formatted with seatNo as its single argument.
        seatNoTv.setText(activity.getString(R.string.seat_no, items.get(position).seatNo));
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null)
            view = createView(viewGroup);

        bindView(position, view);

        return view;
    }
}
