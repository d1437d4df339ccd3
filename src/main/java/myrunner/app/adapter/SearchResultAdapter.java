/*
 * Shows one row per bus from a search, with company, type, fare, times, seats left and pick-up
 * stop count. Each row keeps a ViewHolder in its tag, so recycled rows skip the view lookups. Each
 * bind points holder.data at the bus now shown. A tap reads the holder back from the tapped view
 * and either hands the bus to BusResultFragment.showPickPoints or shows a can't-book alert.
 */
package myrunner.app.adapter;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;
import myrunner.app.data.BusData;
import myrunner.app.data.City;
import myrunner.app.fragment.BusResultFragment;

public class SearchResultAdapter extends ArrayAdapter<BusData> {

    /**
     * The initial empty list is replaced in the constructor, so this field and the superclass
     * share the caller's list.
     */
    private ArrayList<BusData> items = new ArrayList<BusData>();
    private BaseActivity activity;
    private City searchData;
    private City pendingData;
    /**
     * Receives showPickPoints for a bookable bus the user taps.
     */
    private BusResultFragment bookingListener;

    public SearchResultAdapter(BaseActivity activity, int resourceId,
                               ArrayList<BusData> items,
                               BusResultFragment bookingListener,
                               City searchData,
                               City pendingData,
                               BusResultFragment busResultFragment) {
        super(activity, resourceId, items);
        this.activity = activity;
        this.items = items;
        this.searchData = searchData;
        this.pendingData = pendingData;
        this.bookingListener = bookingListener;
    }

    /**
     * The data field lets the click handler find the bus that the recycled row currently shows.
     */
    private class ViewHolder {

        TextView companyName;
        TextView description;
        TextView amount;
        TextView estimatedTime;
        TextView startTimings;
        TextView endTimings;
        TextView seatsLeft;
        TextView stopping;
        RelativeLayout bottomLayout;
        BusData data;

    }

    /**
     * An alert whose only button just dismisses it, so the user stays on the result list.
     */
    private void showCantBookDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setMessage(activity.getString(R.string.cant_book_bus));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_searchresult, null);
            holder = new ViewHolder();
            holder.companyName = (TextView) convertView.findViewById(R.id.companyNameTV);
            holder.description = (TextView) convertView.findViewById(R.id.descTV);
            holder.amount = (TextView) convertView.findViewById(R.id.amountTV);
            holder.estimatedTime = (TextView) convertView.findViewById(R.id.estimatedTimeTV);
            holder.startTimings = (TextView) convertView.findViewById(R.id.starttimingsTV);
            holder.endTimings = (TextView) convertView.findViewById(R.id.endtimingsTV);
            holder.seatsLeft = (TextView) convertView.findViewById(R.id.seatsLeftTV);
            holder.stopping = (TextView) convertView.findViewById(R.id.stoppingTV);
            holder.bottomLayout = (RelativeLayout) convertView.findViewById(R.id.bottomRL);
            // Hidden only when the row is first built, and binding never changes it, so it stays
            // hidden on recycled rows too.
            holder.bottomLayout.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.data = items.get(position);
        holder.companyName.setText(holder.data.title);
        holder.description.setText(holder.data.busType);
        // The fare is formatted into the money_unit string resource.
        holder.amount.setText(activity.getString(R.string.money_unit, holder.data.fare));
        holder.estimatedTime.setText(holder.data.estimatedTime);
        holder.startTimings.setText(activity.getString(R.string.from__to, holder.data.startTime));
        holder.endTimings.setText(activity.getString(R.string.to___to, holder.data.endTime));
        holder.seatsLeft.setText(holder.data.seatLeft + " Seats left");
        // Shows the number of pick-up stops, not their names, so stoppages must never be null.
        holder.stopping.setText(activity.getString(R.string.pick__up, holder.data.stoppages.size()));
        // Sets the same holder again, and the new listener below replaces the one from the row's
        // previous bind.
        convertView.setTag(holder);
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                // isNearDepartureTime "0" is bookable and "1" is not; any other value makes a tap
                // do nothing, and a null value throws.
                if (holder.data.isNearDepartureTime.equals("0"))
                    bookingListener.showPickPoints(holder.data);

                else if (holder.data.isNearDepartureTime.equals("1"))
                    showCantBookDialog();

            }
        });
        return convertView;
    }
}
