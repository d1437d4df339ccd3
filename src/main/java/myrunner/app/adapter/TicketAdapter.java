/*
 * Lists the passengers of a ticket, one row each with seat number, name, age, contact, bus company
 * and trip duration. The two constructors differ only in keeping a PrintTicketActivity or a
 * TicketViewFragment. getView inflates a row when none is recycled, then bindView fills every
 * field from the item at that position.
 */
package myrunner.app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;
import myrunner.app.activity.PrintTicketActivity;
import myrunner.app.data.Passenger;
import myrunner.app.fragment.TicketViewFragment;

public class TicketAdapter extends ArrayAdapter<Passenger> {
    private ArrayList<Passenger> items = new ArrayList<Passenger>();
    private BaseActivity activity;
    private PrintTicketActivity printTicketActivity;
    private TicketViewFragment ticketViewFragment;

    public TicketAdapter(BaseActivity activity, int resourceId, ArrayList<Passenger> items, PrintTicketActivity printTicketActivity) {
        super(activity, resourceId, items);
        this.activity = activity;
        this.items = items;
        this.printTicketActivity = printTicketActivity;
    }

    public TicketAdapter(BaseActivity activity, int resourceId, ArrayList<Passenger> items, TicketViewFragment ticketViewFragment) {
        super(activity, resourceId, items);
        this.activity = activity;
        this.items = items;
        this.ticketViewFragment = ticketViewFragment;
    }

    /**
     * Inflated with the parent but not attached, so the list attaches the row itself and the
     * layout params come from the parent.
     */
    private View createView(ViewGroup parent) {
        return activity.getLayoutInflater().inflate(R.layout.adapter_ticket_view, parent, false);
    }

    private void bindView(int position, View view) {
        TextView seatNoTV = (TextView) view.findViewById(R.id.seatNoTV);
        TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
        TextView ageTV = (TextView) view.findViewById(R.id.ageTV);
        TextView contactTV = (TextView) view.findViewById(R.id.contactTV);
        TextView busCompanyTV = (TextView) view.findViewById(R.id.busCompanyTV);
        TextView timeDurationTV = (TextView) view.findViewById(R.id.timeDurationTV);

        // The seat number is passed with a trailing space into the seat_no format string.
        seatNoTV.setText(activity.getString(R.string.seat_no, items.get(position).seatNo + " "));
        nameTV.setText(items.get(position).name);
        ageTV.setText(items.get(position).age);
        contactTV.setText(items.get(position).contactNo);
        busCompanyTV.setText(items.get(position).busCompany);
        timeDurationTV.setText(items.get(position).timeDuration);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every text is set on each bind, so a recycled row shows no values from the item it held
        // before.
        if(convertView == null)
            convertView = createView(parent);
        bindView(position, convertView);
        return convertView;
    }
}
