/*
 * Lists the amenities of one bus as a tab inside the bus details screen. onCreate takes the bus
 * from the "busData" argument. onViewCreated binds the list and empty-state text, attaches an
 * adapter over the amenities list and requests that bus's amenities. onResponse refills the same
 * list in place and notifies the adapter, so the fragment and adapter must keep sharing one list
 * instance.
 */
package myrunner.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.adapter.BusAmenitiesAdapter;
import myrunner.app.data.BusData;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmenitiesFragment extends BaseFragment {

    ListView amenitiesList;
    TextView emptyText;

    BusAmenitiesAdapter amenitiesAdapter;
    private View rootView;
    private BusData busData;

    /**
     * This list is shared with the adapter. It is cleared and refilled, never reassigned, so the
     * adapter sees each new result.
     */
    ArrayList<String> amenities = new ArrayList<>();

    private void setupList() {
        amenitiesList = (ListView) rootView.findViewById(R.id.listLV);
        emptyText = (TextView) rootView.findViewById(R.id.emptyTV);

        amenitiesAdapter = new BusAmenitiesAdapter(activity, 0, amenities);
        amenitiesList.setAdapter(amenitiesAdapter);
    }
    @Override
    public void onResponse(String tag, String endPoint, boolean requestStatus, JSONObject jsonResponse) {
        super.onResponse(tag, endPoint, requestStatus, jsonResponse);
        if (tag.equals("bus") && endPoint.equals("amenities")) {
            if (requestStatus) {
                JSONArray amenityArray = jsonResponse.optJSONArray("list");
                // Clearing first means a repeated reply replaces the items instead of appending
                // duplicates.
                amenities.clear();
                for (int i = 0; i < amenityArray.length(); i++) {
                    // optString converts each array element to text, so a non-string entry still
                    // becomes a string.
                    String amenity = amenityArray.optString(i);
                    amenities.add(amenity);
                }
                // The adapter is notified either way; an empty reply also shows the empty text, and
                // a non-empty one hides it.
                amenitiesAdapter.notifyDataSetChanged();
                if (amenities.size() > 0) {
                    emptyText.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.no_ant_amenitites);
                }

            } else {
                // On failure the server's "error" text is shown. optString yields "" when the key
                // is absent, which gives an empty toast.
                showToast(jsonResponse.optString("error"));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Without a "busData" argument, busData stays null, yet the request in onViewCreated reads
        // its id.
        if (bundle != null && bundle.containsKey("busData")) {
            busData = bundle.getParcelable("busData");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fg_bus_aminities, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        setupList();
        // This is sent after setupList, so the adapter and empty text exist before any reply fills
        // them.
        requestManager.sendRequest("api/bus/amenities?bus_id=" + busData.id, null, this);
    }
}
