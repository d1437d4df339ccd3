/*
 * Lists amenity names, one text row each, with the first letter upper-cased for display. getView
 * reuses or inflates a row, and bindView writes the formatted name from the list given to the
 * constructor.
 */
package myrunner.app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;

/**
 * This class is used as a adapter for bus amenities.
 */
public class BusAmenitiesAdapter
       extends ArrayAdapter<String> {

    BaseActivity activity;

    ArrayList<String> amenities  = new ArrayList<>();

    public BusAmenitiesAdapter(BaseActivity activity, int resource, ArrayList<String> amenities) {
        super(activity, resource, amenities);
        this.activity = activity;
        this.amenities = amenities;
    }

    private View createView(ViewGroup viewGroup) {
        return activity.getLayoutInflater().inflate(R.layout.adapter_bus_amenities, viewGroup, false);
    }

    private void bindView(final int position, View view) {
        TextView amenityTv = (TextView) view.findViewById(R.id.itemtext);
        String amenity = amenities.get(position);
        // For example "wifi" becomes "Wifi". An empty string makes substring(0,1) throw
        // StringIndexOutOfBoundsException, and the upper-casing uses the default locale.
        amenity = amenity.substring(0,1).toUpperCase()+amenity.substring(1);
        amenityTv.setText(amenity);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A null view means nothing to recycle; a reused row is simply rebound.
        if (view == null)
            view = createView(viewGroup);

        bindView(position, view);

        return view;
    }
}
