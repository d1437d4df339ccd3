/*
 * Shows the amenity names of the bus whose id showBusDetail stored in preferences under
 * operatorBusIdKey. onViewCreated sends the request and binds BusAmenitiesAdapter to the amenities
 * list. onResponse later refills that same list from the reply's "list" array, refreshes the
 * adapter and shows errorView only while the list is empty.
 */
package myrunner.app.bus.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.adapter.BusAmenitiesAdapter;
import myrunner.app.fragment.BaseFragment;
import myrunner.app.utils.AppConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusAmenitiesFragment extends BaseFragment {
    TextView errorView;
    private View rootView;
    private ListView amenitiesList;
    private String busId;
    private BusAmenitiesAdapter amenitiesAdapter;
    ArrayList<String> amenities = new ArrayList<String>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setupActionBar("Bus Amenities", false);
        // A view kept from an earlier creation is returned instead of inflating again, and
        // onViewCreated then fetches the amenities again for it.
        return rootView != null ? rootView : inflater.inflate(R.layout.fragment_bus_amenities, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        busId = activity.session.getString(AppConstants.operatorBusIdKey);
        requestManager.sendRequest("api/bus/amenities?bus_id=" + busId, null, this);
        rootView = view;
        amenitiesList = (ListView) view.findViewById(R.id.bus_ammenities_list_LV);
        errorView = (TextView)view.findViewById(R.id.errorTV);
        // The adapter is given the amenities list itself, so onResponse only has to change
        // that list and notify.
        amenitiesAdapter = new BusAmenitiesAdapter(activity, 0, amenities);
        amenitiesList.setAdapter(amenitiesAdapter);
    }

    @Override
    public void onResponse(String controller, String action, boolean status, JSONObject s) {
        super.onResponse(controller, action, status, s);
        if (controller.equals("bus")) {
            if (action.equals("amenities")) {
                if (status) {
                    JSONArray list = s.optJSONArray("list");
                    amenities.clear();
                    for (int i = 0; i < list.length(); i++) {
                        String val = list.optString(i);
                        amenities.add(val);
                    }
                    // The adapter is redrawn either way; an empty reply list also shows the
                    // no-amenities message, and a non-empty one hides it.
                    amenitiesAdapter.notifyDataSetChanged();
                    if(amenities.size()>0) {
                        errorView.setVisibility(View.GONE);
                    }
                    else
                    {
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(R.string.no_anay_amenties);
                    }
                } else {
                    // On failure, only the server's "error" text is shown, as a toast.
                    showToast("" + s.optString("error"));
                }
            }
        }
    }
}
