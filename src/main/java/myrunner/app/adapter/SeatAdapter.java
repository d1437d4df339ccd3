/*
 * Draws a bus seat grid, one cell per Seat, and lets the user pick free seats or look at booked
 * ones. A tap on an unbooked seat flips isAvailable between 1, free, and 2, selected, then asks
 * BusDetailsFragment to update its summary. A tap on a booked seat opens a passenger dialog built
 * from the seat's BookingInfo. The dialog's buttons pass the booking id back to that fragment for
 * online or cash payment, or open PrintTicketActivity. Every bind sets the cell's image,
 * visibility and focus from isAvailable, isSet and isBooked.
 */
package myrunner.app.adapter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;
import myrunner.app.activity.PrintTicketActivity;
import myrunner.app.bus.search.BusDetailsFragment;
import myrunner.app.data.BookingInfo;
import myrunner.app.data.Seat;

public class SeatAdapter extends ArrayAdapter<Seat> {

    /**
     * Overwritten with the current dialog's print button each time the passenger dialog opens.
     */
    TextView printView;
    private Dialog passengerDialog;
    private ArrayList<Seat> seats;
    private BaseActivity activity;
    private BusDetailsFragment seatListener;

    public SeatAdapter(BaseActivity activity, int resourceId, ArrayList<Seat> seats, BusDetailsFragment seatListener) {
        super(activity, resourceId, seats);
        this.activity = activity;
        this.seats = seats;
        this.seatListener = seatListener;
    }

    private class SeatViewHolder {
        ImageView seatImage;
        TextView seatNo;
        Seat seat;
    }


    /**
     * Not cancelable, so the dialog closes only through the cancel, online, cash or print views.
     * Online and cash carry the booking id in their tags, and print carries the whole BookingInfo.
     */
    private void showPassengerDialog(final BookingInfo info) {
        passengerDialog = new Dialog(activity);
        passengerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        passengerDialog.setCancelable(false);
        passengerDialog.setContentView(R.layout.dialog_passenger_info);
        passengerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (!passengerDialog.isShowing()) {
            passengerDialog.show();
        }

        TextView seatNoEdit = (TextView) passengerDialog.findViewById(R.id.seatNo);
        TextView nameEdit = (TextView) passengerDialog.findViewById(R.id.PssangerName);
        TextView genderEdit = (TextView) passengerDialog.findViewById(R.id.gender);
        TextView paymentEdit = (TextView) passengerDialog.findViewById(R.id.paymentTv);
        TextView ageEdit = (TextView) passengerDialog.findViewById(R.id.age);
        TextView contactEdit = (TextView) passengerDialog.findViewById(R.id.conatcNo);
        TextView onlineView = (TextView) passengerDialog.findViewById(R.id.onlineTV);
        TextView cashView = (TextView) passengerDialog.findViewById(R.id.cashTV);
        printView = (TextView) passengerDialog.findViewById(R.id.PrintTV);
        ImageView cancelView = (ImageView) passengerDialog.findViewById(R.id.cancelIV);
        onlineView.setTag(info.bookingId);
        cashView.setTag(info.bookingId);
        printView.setTag(info);
        // Every value is shown with a leading space after its label.
        nameEdit.setText(" "+info.name);

        genderEdit.setText(" "+info.gender);
        seatNoEdit.setText(" "+info.seatNo);
        contactEdit.setText(" "+info.contactNo);
        paymentEdit.setText(" "+info.bookingState);
        ageEdit.setText(" "+info.age);
        // A Confirmed booking hides both payment options and offers printing. Any other state
        // leaves the payment views as the layout has them and hides print.
        if (info.bookingState.equals("Confirmed")) {
            onlineView.setVisibility(View.GONE);
            cashView.setVisibility(View.GONE);
            printView.setVisibility(View.VISIBLE);

        } else
            printView.setVisibility(View.GONE);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passengerDialog.dismiss();
            }
        });

        onlineView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String bookingId = (String) v.getTag();
                passengerDialog.dismiss();
                // The dialog is dismissed before the fragment starts the online booking flow.
                seatListener.startPendingBooking(bookingId);
            }
        });
        cashView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String bookingId = (String) v.getTag();
                passengerDialog.dismiss();
                seatListener.startCashBooking(bookingId);

            }
        });

        printView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BookingInfo info = (BookingInfo) v.getTag();
                // Only the booking id travels to the print screen.
                Intent intent = new Intent(activity, PrintTicketActivity.class);
                intent.putExtra("bookingId", info.bookingId);
                passengerDialog.dismiss();
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SeatViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_bus_layout, null);
            holder = new SeatViewHolder();
            holder.seatImage = (ImageView) convertView.findViewById(R.id.seatIV);
            holder.seatNo = (TextView) convertView.findViewById(R.id.seatNoTV);
            convertView.setTag(holder);
        } else {
            holder = (SeatViewHolder) convertView.getTag();
        }

        holder.seat = seats.get(position);
        if (holder.seat.bookingInfo != null && !holder.seat.bookingInfo.equals("null")) {
            if (holder.seat.bookingInfo.bookingState.equals("Pending")) {
                holder.seatNo.setText(holder.seat.seatNo + "");
                holder.seatNo.setTextColor(activity.getResources().getColor(R.color.Black));
            } else {
                holder.seatNo.setText(holder.seat.seatNo + "");
                holder.seatNo.setTextColor(activity.getResources().getColor(R.color.Black));
            }
        } else {
            // Without booking info only the number is set, and the text color stays as the
            // recycled view had it.
            holder.seatNo.setText(holder.seat.seatNo + "");
        }

        // isAvailable 1, unselected, and 2, selected, reset the image here; any other value keeps
        // whatever image the recycled view already had.
        switch (holder.seat.isAvailable) {
            case 1: {
                holder.seatImage.setImageResource(R.mipmap.seat_empty);
                break;
            }
            case 2: {
                holder.seatImage.setImageResource(R.mipmap.seat);
                break;
            }
        }
        // A cell that is not a seat (isSet false) is INVISIBLE.
        convertView.setFocusable(!holder.seat.isSet);
        convertView.setVisibility(!holder.seat.isSet ? View.INVISIBLE : View.VISIBLE);
        // A booked seat ("1") overrides the image chosen by the switch: plain seat image, or blue
        // when its booking is Pending.
        if (holder.seat.isBooked.equals("1")) {
            holder.seatImage.setImageResource(R.mipmap.seat);
            convertView.setEnabled(true);

            // A booked seat must have a non-null booking, or reading bookingState throws.
            if (holder.seat.bookingInfo.bookingState.equals("Pending")) {
                holder.seatImage.setImageResource(R.mipmap.seat_blue);
            }
        }
        convertView.setTag(holder);
        // Any isBooked other than "0" opens the passenger dialog. For an unbooked seat, any
        // isAvailable other than 1 resets to 1, so deselecting is always allowed. For example, a
        // seat at 2 goes back to 1 even when six are selected.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeatViewHolder gvh = (SeatViewHolder) v.getTag();
                if (gvh.seat.isBooked.equals("0")) {
                    if (gvh.seat.isAvailable == 1) {
                        // The cap is checked against the fragment's selectedPassengers list, not
                        // against the seats marked 2 here, and only a size of exactly 6 blocks a
                        // new pick.
                        if (seatListener.selectedPassengers.size() == 6) {
                            activity.showToast(activity.getString(R.string.max_6_seat));
                        } else {
                            gvh.seatImage.setImageResource(R.mipmap.seat);
                            gvh.seat.isAvailable = 2;
                        }
                    } else {
                        gvh.seatImage.setImageResource(R.mipmap.seat_empty);
                        gvh.seat.isAvailable = 1;
                    }
                    seatListener.updateSeatSummary();
                } else {
                    showPassengerDialog(gvh.seat.bookingInfo);
                }
            }
        });
        return convertView;
    }

}
