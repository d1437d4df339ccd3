/*
 * Shows the reviews of one bus. When the stored role_id is 3, it first loads a page of buses and
 * offers them in a chooser, and the picked row's id drives the review request. Other users get
 * reviews at once for the bus id saved under operatorBusIdKey. Replies arrive in onResponse:
 * "bus-list" fills buses and opens the chooser, and "reviews" refills the list behind
 * BusReviewAdapter.
 */
package myrunner.app.bus.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.adapter.BusReviewAdapter;
import myrunner.app.data.BusData;
import myrunner.app.data.Review;
import myrunner.app.fragment.BaseFragment;
import myrunner.app.utils.AppConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusReviewFragment extends BaseFragment {
    BusReviewAdapter reviewAdapter;
    TextView emptyView;
    private View rootView;
    private ListView reviewList;
    private ArrayList<Object> loadedItems = new ArrayList<Object>();
    String busId = "";
    private ArrayList<BusData> buses = new ArrayList<BusData>();

    ArrayList<Review> reviews = new ArrayList<Review>();
    /**
     * Paging state for the bus list: busPageIndex is the page sent next and grows by one on each
     * successful reply, and pageSize is the page count from the server.
     */
    private int busPageIndex = 0;
    private int pageSize = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity.setupActionBar("Bus Reviews", false);
        activity.getSupportActionBar().show();
        // busId starts as the bus chosen on the search screen; role 3 users may replace it through
        // the chooser.
        busId = activity.session.getString(AppConstants.operatorBusIdKey);
        // role 3 first picks one of the buses
        if (activity.session.getInt("role_id") == 3) {
            // Requests are sent from onCreate, so reviewAdapter and emptyView, which are set in
            // onViewCreated, must exist before onResponse touches them.
            loadBusPage();
        } else {
            loadReviews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView != null ? rootView : inflater.inflate(R.layout.fragment_bus_review, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        pageSize = 0;
        reviewList = (ListView) view.findViewById(R.id.bus_review_list_LV);
        emptyView = (TextView) view.findViewById(R.id.emptyTV);
        reviewAdapter = new BusReviewAdapter(activity, 0, reviews);
        reviewList.setAdapter(reviewAdapter);
    }

    @Override
    public void onResponse(String controller, String action, boolean status, JSONObject s) {
        super.onResponse(controller, action, status, s);
        if (controller.equals("bus") && action.equals("bus-list")) {
            if (status) {
                // buses is replaced with the latest page, and the chooser is built from it each
                // time.
                buses.clear();
                try {
                    busPageIndex++;
                    pageSize = s.getInt("pageSize");
                    JSONArray array = s.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        BusData data = new BusData(Parcel.obtain());
                        JSONObject obj = array.getJSONObject(i);
                        data.id = obj.getInt("bus_id");
                        data.title = obj.getString("bus_name");
                        data.fromCity = obj.getJSONObject("detail").getString("from_city").split(",")[0];
                        data.toCity = obj.getJSONObject("detail").getString("to_city").split(",")[0];
                        buses.add(data);
                    }
                    showBusSelection();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showToast(getString(R.string.no_bus_found));
            }
        } else if (controller.equals("bus") && action.equals("reviews")) {
            if (status) {
                reviews.clear();
                JSONArray list = s.optJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject val = list.optJSONObject(i);
                    Review rev = new Review();
                    rev.id = val.optString("id");
                    rev.rate = val.optString("rate");
                    rev.review = val.optString("review");
                    rev.busId = val.optString("bus_id");
                    rev.createTime = val.optString("create_time");
                    rev.createUserName = val.optString("create_user_name");
                    rev.imageFile = val.optString("image_file");
                    reviews.add(rev);
                }
                // reviews is the adapter's own list, so a change notice is enough to redraw.
                reviewAdapter.notifyDataSetChanged();
            } else {
                // emptyView appears only when the server reports failure, not for a successful
                // empty list.
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("No reviews found yet");
            }
        }
    }

    /**
     * Fills the chooser with one "name ( from  -  to )" label per bus, in the order of buses, so
     * the tapped index maps straight back to it.
     */
    private void fillBusPicker(android.support.v7.app.AlertDialog.Builder builder) {
        ArrayList<String> items = new ArrayList<String>();
        items.clear();
        for (int i = 0; i < buses.size(); i++) {
            items.add(buses.get(i).title + " ( " + buses.get(i).fromCity + "  -  " + buses.get(i).toCity + " )");
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.list_item_booth, R.id.itemtextTV, items);
        // The cancel choice only dismisses, leaving busId and the shown reviews unchanged.
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The picked bus's id replaces busId for this fragment only; preferences are
                // not updated.
                busId = "" + buses.get(which).id;
                loadReviews();
            }
        });
    }

    private void loadReviews() {
        requestManager.sendRequest("api/bus/reviews?bus_id=" + busId, null, this);
    }

    private void loadBusPage() {
        // Asks for page busPageIndex only while it does not exceed pageSize; from onCreate, 0 <= 1
        // passes.
        if (busPageIndex <= pageSize) {
            activity.volleyHelper.sendRequest("api/bus/bus-list?page=" + busPageIndex, null, this);
        }
    }

    /**
     * Builds the chooser anew after each successful bus-list reply, and fillBusPicker adds the
     * cancel choice and the bus rows.
     */
    public void showBusSelection() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(activity.getString(R.string.plz_select_bus));
        fillBusPicker(builder);
        builder.show();
    }
}
