/*
 * Shows the user's past bookings as list rows and opens a detail dialog for any one of them.
 * getView reuses the recycled row the list passes in, or inflates a new one, then bindView fills
 * it from the booking at that position. Each row's view-more text carries its position as a tag.
 * Its click handler reads that tag back and calls showDetailDialog, which builds a dialog showing
 * more fields of the same booking. Rows and dialog both index the same list that was handed to the
 * superclass.
 */
package myrunner.app.adapter;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;
import myrunner.app.data.Booking;

/**
* This class is used as a adapter for booking history
*/
public class BookingHistoryAdapter extends ArrayAdapter<Booking> {

    /**
     * Used for inflating rows, looking up strings and colours, and reformatting dates.
     */
    private BaseActivity activity;
    /**
     * The list the rows are drawn from; the constructor replaces the empty initial list with the
     * caller's list.
     */
    private ArrayList<Booking> bookings = new ArrayList<>();
    /**
     * The detail dialog opened last; the OK handler dismisses whatever this field holds at click
     * time.
     */
    private Dialog dialog;


    /**
     * The resource id only reaches the superclass, because getView below inflates
     * adapter_booking_history itself.
     */
    public BookingHistoryAdapter(BaseActivity activity, int resource, ArrayList<Booking> bookings) {
        super(activity, resource, bookings);
        this.activity = activity;
        this.bookings = bookings;
    }

    private View createView(ViewGroup viewGroup) {
        // attachToRoot is false so the parent's layout params apply while the ListView itself adds
        // the row.
        return activity.getLayoutInflater().inflate(R.layout.adapter_booking_history, viewGroup, false);
    }

    /**
     * position indexes bookings and comes from the tag of the clicked row; a new dialog is built
     * on every call.
     */
    private void showDetailDialog(int position) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.history_detail_dialog);
        // A transparent window background lets only the layout's own drawn background show around
        // the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        TextView journeyTv      = (TextView) dialog.findViewById(R.id.journeyDateAndTimeTv);
        TextView priceTV        = (TextView) dialog.findViewById(R.id.priceTv);
        TextView creatTimeTV    = (TextView) dialog.findViewById(R.id.creatTimeTV);
        TextView cancelReasonTv = (TextView) dialog.findViewById(R.id.cancelReasonTV);
        TextView typeTV         = (TextView) dialog.findViewById(R.id.typeTV);
        TextView etaTV         = (TextView) dialog.findViewById(R.id.etaTV);

        TextView seatsTv        = (TextView) dialog.findViewById(R.id.seatsTV);
        TextView bookingTypeTv  = (TextView) dialog.findViewById(R.id.bookingType);

        TextView okTv = (TextView) dialog.findViewById(R.id.okBT);

        // The localized label is joined directly to the raw startTime with no separator added
        // here.
        journeyTv.setText(activity.getString(R.string.journey_date_time) + bookings.get(position).startTime);
        priceTV.setText("Fare: "+bookings.get(position).fare);
        // createTime must match "yyyy-MM-dd HH:mm:ss"; for example a time part of 14:05:00 comes
        // out as "02:05 PM" after the day and month abbreviation.
        creatTimeTV.setText("Booking Time: "+ activity.reformatDate(bookings.get(position).createTime,"yyyy-MM-dd HH:mm:ss","dd-MMM, hh:mm a"));
        typeTV.setText("Type:"+bookings.get(position).type);
        seatsTv.setText(bookings.get(position).totalSeatsBooked+" Seats booked");
        bookingTypeTv.setText("Booking by: "+bookings.get(position).bookingType);
        etaTV.setText("Estimated Time of Trip: "+bookings.get(position).estimatedTime);

        // reason must not be null, or equals throws; an empty reason hides the line.
        if (!bookings.get(position).reason.equals("")){
            cancelReasonTv.setText("Cancel Reason: "+ bookings.get(position).reason);
        }else {
            cancelReasonTv.setVisibility(View.GONE);
        }
        // OK only closes the dialog; because setCancelable(true) was set, the back key closes it
        // too.
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Every field is set on each call because the view may be a recycled row still showing another
     * booking's text.
     */
    private void bindView(final int position, View view) {
        TextView journeyTv = (TextView) view.findViewById(R.id.journeyDateAndTimeTv);
        TextView bookingLocationTv = (TextView) view.findViewById(R.id.bookingLocationTV);
        TextView companyNameTv     = (TextView) view.findViewById(R.id.companyNameTV);
        TextView descTv     = (TextView) view.findViewById(R.id.descTV);
        TextView startEndTv   = (TextView) view.findViewById(R.id.startEndTV);
        TextView seatsTv    = (TextView) view.findViewById(R.id.seatsTV);
        TextView bookingTypeTv  = (TextView) view.findViewById(R.id.bookingType);
        TextView viewMoreTv = (TextView) view.findViewById(R.id.viewMoreTV);
        RelativeLayout myBookingRL = (RelativeLayout) view.findViewById(R.id.mybookingRL);
        TextView creatTimeTV = (TextView) view.findViewById(R.id.createTimeTV);
        TextView stateTv = (TextView) view.findViewById(R.id.stateTv);

        myBookingRL.setTag(position);
        // The tag carries the position to the shared click handler, which reads it at click time.
        viewMoreTv.setTag(position);

        journeyTv.setText(activity.getString(R.string.journey_date_time) + bookings.get(position).startTime);

        bookingLocationTv.setText(bookings.get(position).fromCity+"-->"+bookings.get(position).toCity);
        companyNameTv.setText(bookings.get(position).title);
        creatTimeTV.setText("Booking Time: "+ activity.reformatDate(bookings.get(position).createTime,"yyyy-MM-dd HH:mm:ss","dd-MMM, hh:mm a"));
        seatsTv.setText(bookings.get(position).totalSeatsBooked+" Seats booked");
        descTv.setText(bookings.get(position).busType);

        // The comparison is exact and case-sensitive, so only "Cancelled" gets the primary colour.
        // Both branches set a colour so a recycled row never keeps the previous booking's colour.
        if (bookings.get(position).state.equals("Cancelled")){
            stateTv.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        }else {
            stateTv.setTextColor(activity.getResources().getColor(R.color.White));
        }
        stateTv.setText(bookings.get(position).state);

        stateTv.setText(bookings.get(position).state);
        bookingTypeTv.setText("Booking by: "+bookings.get(position).bookingType);
        startEndTv.setText("Start time: "+bookings.get(position).startTime+ " - End time:"+bookings.get(position).endTime);

        // A fresh listener replaces the one left from this row's previous booking on every bind.
        viewMoreTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read from the view's tag set above, not from the enclosing
                // parameter.
                int position = (int) view.getTag();
                showDetailDialog(position);
            }
        });
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // view is null when the list has no row to recycle; otherwise the old row is reused and
        // fully rebound.
        if (view == null)
            view = createView(viewGroup);

        bindView(position, view);

        return view;
    }
}
