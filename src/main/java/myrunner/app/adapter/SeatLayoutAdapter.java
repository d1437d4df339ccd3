/*
 * Draws a bus seat map as grid cells, each bound to one Seat from the shared list. getView keeps
 * the cell's views and its current Seat in a SeatViewHolder stored as the view tag, then sets the
 * image from the seat's availability, booked and online flags. A tap reads the holder back and
 * toggles isAvailable between 1 and 2 on that same Seat object, then asks the
 * SeatSelectionFragment to update its totals. Up to six seats can be selected, going by the size
 * of the fragment's selectedSeats list.
 */
package myrunner.app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;
import myrunner.app.data.Seat;
import myrunner.app.fragment.SeatSelectionFragment;

/**
* This class is used as a adapter for selection of seat.
*/
public class SeatLayoutAdapter
       extends ArrayAdapter<Seat> {

    private BaseActivity activity;
    private SeatSelectionFragment listener;
    /**
     * The same Seat objects the fragment reads, so selections made here are visible to it.
     */
    private ArrayList<Seat> seats;

    public SeatLayoutAdapter(BaseActivity activity, int resource, ArrayList<Seat> seats, SeatSelectionFragment listener) {
        super(activity, resource, seats);
        this.activity = activity;
        this.seats = seats;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // The holder keeps the views found once per cell and the Seat bound to the cell most
        // recently.
        SeatViewHolder holder;
        if(view == null) {
            // Inflated with a null parent, so any layout params on the layout's root are ignored.
            view = activity.getLayoutInflater().inflate(R.layout.adapter_bus_layout, null);

            holder = new SeatViewHolder();

            holder.seatImage = (ImageView) view.findViewById(R.id.seatIV);
            holder.seatNumber = (TextView) view.findViewById(R.id.seatNoTV);

            view.setTag(holder);
        } else {
            holder = (SeatViewHolder) view.getTag();
        }

        // Rebinding the seat on every call means a recycled cell's click acts on the seat shown
        // now.
        holder.seat = seats.get(position);

        // Joining with an empty string turns the seat number into text, so setText never takes it
        // as a resource id.
        holder.seatNumber.setText(""+holder.seat.seatNo);

        // Init the seat image according to the seat status
        switch(holder.seat.isAvailable) {
            // 1 means free and 2 means selected; any other value leaves the image from the cell's
            // previous use unless the booked and online checks below replace it.
            case 1:
                holder.seatImage.setImageResource(R.mipmap.seat_empty);
                break;
            case 2:
                holder.seatImage.setImageResource(R.mipmap.seat); // selected
                break;
            default:
                break;
        }

        // If the cell is not a seat, make it disappear
        view.setFocusable(!holder.seat.isSet);
        // INVISIBLE rather than GONE keeps the gap's space so the grid columns stay aligned.
        view.setVisibility(holder.seat.isSet ? View.VISIBLE : View.INVISIBLE);

        // Booked seats show the taken image
        if(holder.seat.isBooked.equals("1")){
            // These checks run after the status switch, so a booked or offline-only seat's image
            // wins over its availability.
            holder.seatImage.setImageResource(R.mipmap.seat);
        }
        else if (!holder.seat.isOnline.equals("1")){
            // Seats not available for online booking show in blue
            holder.seatImage.setImageResource(R.mipmap.seat_blue);
        }

        // Save the holder into the view tag
        view.setTag(holder);


        // Set the click listener for each seat
        view.setOnClickListener(new View.OnClickListener() {
                    // The listener is replaced on every bind and uses the holder from the tag, not
                    // the one captured here.
                    @Override
                    public void onClick(View v) {
                        SeatViewHolder holder = (SeatViewHolder) v.getTag();
                        // Only isBooked equal to "0" can be selected; any other value gets the
                        // already-booked toast.
                        if(holder.seat.isBooked.equals("0")) {
                            if(holder.seat.isOnline.equals("1")) {
                                if (holder.seat.isAvailable == 1) {
                                    // At exactly 6 selected seats a seventh is refused with a
                                    // toast, while deselecting a selected seat still goes through
                                    // the else branch.
                                    if (listener.selectedSeats.size() == 6) {
                                        activity.showToast(activity.getString(R.string.max_6_seat));
                                    } else {
                                        holder.seatImage.setImageResource(R.mipmap.seat);
                                        holder.seat.isAvailable = 2; // select
                                    }
                                } else {
                                    holder.seatImage.setImageResource(R.mipmap.seat_empty);
                                    holder.seat.isAvailable = 1; // unselect
                                }

                                // Called after every tap on a bookable online seat, including one
                                // refused by the six-seat limit.
                                listener.updateTotals();
                            } else {
                                activity.showToast(activity.getString(R.string.seat_not_available_for_online));
                            }
                        } else {
                            activity.showToast(activity.getString(R.string.already_booked));
                        }
                    }
                });

        return view;
    }

    /**
     * Wrapper class for the seat.
     */
    private class SeatViewHolder {
        ImageView seatImage;
        TextView seatNumber;
        Seat seat;
    }
}
