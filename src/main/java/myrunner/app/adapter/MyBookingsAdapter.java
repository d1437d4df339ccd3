/*
 * Shows the user's current bookings with action buttons on each row. bindView fills the text, sets
 * the pay, review and top-section visibility from the booking state, and tags every action with
 * the row position. Click handlers read that tag and pass booking fields to the BookingsFragment
 * listener for rating, payment, viewing a ticket and tracking the bus. They start a
 * TicketDownloadTask after a storage-permission check, or open showCancelDialog, which asks for a
 * reason before calling listener.cancelBooking. The activity and listener are shared by all rows.
 */
package myrunner.app.adapter;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;
import myrunner.app.data.Booking;
import myrunner.app.fragment.BookingsFragment;
import myrunner.app.utils.TicketDownloadTask;

/**
 * This class is used as a adapter for booking page.
 */
public class MyBookingsAdapter extends ArrayAdapter<Booking> {

    /**
     * Set by each showCancelDialog call and read by that dialog's Yes handler, so it refers to the
     * last opened dialog's reason field.
     */
    EditText reasonEditText;

    private BaseActivity activity;
    private ArrayList<Booking> bookings = new ArrayList<>();
    /**
     * Replaced on every showCancelDialog call; the Yes and No handlers dismiss whichever dialog it
     * holds.
     */
    private Dialog cancelDialog;
    /**
     * Receives every row action except the ticket download, which runs from the adapter itself.
     */
    private BookingsFragment listener;


    public MyBookingsAdapter(BaseActivity activity, int resource, ArrayList<Booking> bookings, BookingsFragment listener) {
        super(activity, resource, bookings);
        this.activity = activity;
        this.bookings = bookings;
        this.listener = listener;
    }

    private View createView(ViewGroup viewGroup) {
        return activity.getLayoutInflater().inflate(R.layout.adapter_my_bookings, viewGroup, false);
    }

    /**
     * Runs for every shown row; each view and listener is reset because the row may be recycled
     * from another booking.
     */
    private void bindView(final int position, View view) {
        TextView journeyTv = (TextView) view.findViewById(R.id.journeyDateAndTimeTv);
        TextView bookingLocationTv = (TextView) view.findViewById(R.id.bookingLocationTV);
        TextView companyNameTv     = (TextView) view.findViewById(R.id.companyNameTV);
        TextView descTv     = (TextView) view.findViewById(R.id.descTV);
        TextView startEndTv   = (TextView) view.findViewById(R.id.startEndTV);
        TextView seatsTv    = (TextView) view.findViewById(R.id.seatsTV);
        TextView seatNoTv  = (TextView) view.findViewById(R.id.seatNoTV);
        TextView bookingStatusTv = (TextView) view.findViewById(R.id.bookingStatusTV);
        TextView addReviewTv  = (TextView) view.findViewById(R.id.addReviewTV);
        TextView payTv = (TextView) view.findViewById(R.id.payTV);
        RelativeLayout myBookingRL = (RelativeLayout) view.findViewById(R.id.mybookingRL);
        TextView viewTicketTv = (TextView) view.findViewById(R.id.viewTicket);
        TextView cancelTv = (TextView) view.findViewById(R.id.bookingCancel);
        TextView downloadTicketTV = (TextView) view.findViewById(R.id.downloadTicketTV);
        TextView trackBusTV = (TextView) view.findViewById(R.id.trackBusTV);
        TextView pickupTV = (TextView) view.findViewById(R.id.pickUpTV);
        LinearLayout topll = (LinearLayout) view.findViewById(R.id.topLL);

        // Each action view carries the row position, so a handler looks up the booking at click
        // time.
        myBookingRL.setTag(position);
        downloadTicketTV.setTag(position);
        viewTicketTv.setTag(position);
        cancelTv.setTag(position);
        trackBusTV.setTag(position);
        payTv.setTag(position);
        addReviewTv.setTag(position);

        journeyTv.setText(activity.getString(R.string.journey_date_time) + bookings.get(position).startTime);
        bookingLocationTv.setText(bookings.get(position).fromCity+"-->"+bookings.get(position).toCity);
        companyNameTv.setText(bookings.get(position).title);
        // A count of 2 reads "2 Seat Booked"; the wording does not change for plurals.
        seatsTv.setText(bookings.get(position).totalSeatsBooked+" Seat Booked");
        descTv.setText(bookings.get(position).busType);
        startEndTv.setText("Start time: "+bookings.get(position).startTime+ " - End time:"+bookings.get(position).endTime);
        // seatNumbers is shown exactly as stored, after the "Seats No:" prefix.
        seatNoTv.setText("Seats No:"+bookings.get(position).seatNumbers);
        bookingStatusTv.setText(bookings.get(position).state);
        pickupTV.setText("Pick Up: " +bookings.get(position).stoppageTitle);
        // Only state "Pending" shows Pay and hides review and the top section; every branch sets
        // each visibility again because rows are recycled.
        if (bookings.get(position).state.equals("Pending")){
            payTv.setVisibility(View.VISIBLE);
            addReviewTv.setVisibility(View.GONE);
            bookingStatusTv.setTextColor(activity.getResources().getColor(R.color.colorPrimaryDark));
            topll.setVisibility(View.GONE);
        }else {
            payTv.setVisibility(View.GONE);
            bookingStatusTv.setTextColor(activity.getResources().getColor(R.color.White));
            topll.setVisibility(View.VISIBLE);
            // isReview equal to "1" means the review action is hidden; any other value shows it.
            if (bookings.get(position).isReview.equals("1")){
                addReviewTv.setVisibility(View.GONE);
            }else {
                addReviewTv.setVisibility(View.VISIBLE);
            }
        }

        // Listeners are replaced on every bind, so each one always matches the booking shown now.
        addReviewTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int) view.getTag();
                // Only the booking id goes to the fragment, which handles the rating dialog.
                listener.showRatingDialog(bookings.get(pos).id);
            }
        });

        payTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                // The pending booking's id is passed to the fragment for the payment check.
                listener.checkPendingBooking(bookings.get(position).id);
            }
        });

        viewTicketTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                // Passes both the booking's viewTicket value and its id to openTicket.
                listener.openTicket(bookings.get(position).viewTicket, bookings.get(position).id);
            }
        });

        downloadTicketTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                // Request code 201 with a null third argument; the download starts only when the
                // call returns true, and otherwise this click does nothing more.
                if(activity.checkAndRequestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                201, null)) {
                    // The name is "myRunnerTicket_" plus the booking title, so title "Express"
                    // gives "myRunnerTicket_Express", downloaded with the booking's ticket value.
                    new TicketDownloadTask(
                            activity,
                            "myRunnerTicket_" + bookings.get(position).title,
                            bookings.get(position).ticket
                    ).execute();
                }
            }
        });

        trackBusTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                // Tracking uses the booking's busId rather than the booking id.
                listener.openBusDetail(bookings.get(position).busId);
            }
        });

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                // The cancel flow gets only the booking id, and the reason is collected in the
                // dialog.
                showCancelDialog(bookings.get(position).id);
            }
        });
    }

    /**
     * A new dialog is built on each call and replaces both cancelDialog and reasonEditText.
     */
    private void showCancelDialog(final String bookingId) {
        cancelDialog = new Dialog(activity);
        cancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cancelDialog.setCancelable(true);
        cancelDialog.setContentView(R.layout.cancel_booking_dialog);
        cancelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cancelDialog.show();

        TextView yesTv = (TextView) cancelDialog.findViewById(R.id.yesTV);
        TextView noTv  = (TextView) cancelDialog.findViewById(R.id.NoTV);
        TextView policyTv = (TextView) cancelDialog.findViewById(R.id.policesTV);
        reasonEditText = (EditText)cancelDialog.findViewById(R.id.reasonET);

        // The id is kept on the Yes view's tag and read back in its handler.
        yesTv.setTag(bookingId);

        // Cancels the booking once a reason has been entered.
        yesTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String bookingId = (String) view.getTag();
                // The reason is trimmed, so whitespace-only input counts as empty: a toast is
                // shown and the dialog stays open.
                String reason = reasonEditText.getText().toString().trim();
                if (reason.isEmpty()){
                    activity.showToast(activity.getString(R.string.plz_enetr_reason));
                }else {
                    // The dialog is closed before the fragment is asked to cancel, so it is not
                    // left on screen during the request.
                    cancelDialog.dismiss();
                    listener.cancelBooking(bookingId,reason);
                }
            }
        });

        policyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the policy page leaves the cancel dialog open.
                listener.loadPolicyPage();
            }
        });

        noTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDialog.dismiss();
            }
        });
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Reuses a recycled row when given one, otherwise inflates adapter_my_bookings; the row is
        // bound in both cases.
        if (view == null)
            view = createView(viewGroup);

        bindView(position, view);

        return view;
    }
}
