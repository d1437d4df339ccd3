/*
 * Shows one bus trip's date, name and times above three tabs for seats, amenities and reviews.
 * onCreate reads "date" and "busData" from the arguments and titles the action bar. onViewCreated
 * binds the views, fills the header and opens the seats tab. Each tab click shows its own panel,
 * hides the other two, and replaces the child container with a new fragment given the same
 * busData. A tab's content is therefore rebuilt every time it is chosen.
 */
package myrunner.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import myrunner.app.R;
import myrunner.app.data.BusData;

public class BusDetailsFragment extends BaseFragment {

    /**
     * The view is stored in onViewCreated, and onCreateView returns it instead of inflating a new
     * one once it is set.
     */
    private View rootView;
    private TextView dateText;
    private TextView busNameText;
    private TextView timingsText;
    private TextView seatsText;
    private TextView amenitiesText;
    private TextView reviewsText;
    private View seatsPanel;
    private View amenitiesPanel;
    private View reviewsPanel;

    private String date;
    private BusData busData;

    private void showTab(Fragment fragment) {
        // The child fragment manager keeps the tab fragments inside this fragment, and replace
        // removes the previous tab. Nothing is added to the back stack, so Back does not step
        // between tabs.
        getChildFragmentManager().beginTransaction().replace(R.id.bus_container, fragment).commit();
    }

    private void bindViews() {
        dateText = (TextView) rootView.findViewById(R.id.dateTV);
        busNameText = (TextView) rootView.findViewById(R.id.busNameTV);
        timingsText = (TextView) rootView.findViewById(R.id.timingsTV);
        seatsText = (TextView) rootView.findViewById(R.id.seatsTV);
        amenitiesText = (TextView) rootView.findViewById(R.id.amenitiesTV);
        reviewsText = (TextView) rootView.findViewById(R.id.reviewsTV);
        seatsPanel = rootView.findViewById(R.id.seatsV);
        amenitiesPanel = rootView.findViewById(R.id.amenitiesV);
        reviewsPanel = rootView.findViewById(R.id.reviewsV);

        // The views are looked up first because bindData writes into them.
        bindData();
        seatsText.setOnClickListener(this);
        amenitiesText.setOnClickListener(this);
        reviewsText.setOnClickListener(this);
    }

    private void bindData() {
        // The date argument is parsed with the pattern "yyyy-MM-dd" and shown with "dd MMM yyyy".
        dateText.setText(activity.reformatDate(this.date, "yyyy-MM-dd", "dd MMM yyyy"));
        busNameText.setText(busData.title);
        // The start and end times fill the two format arguments of the from___to string.
        timingsText.setText(getResources().getString(R.string.from___to, busData.startTime, busData.endTime));
    }

    private void showSeatsTab() {
        seatsPanel.setVisibility(View.VISIBLE);
        amenitiesPanel.setVisibility(View.GONE);
        reviewsPanel.setVisibility(View.GONE);
        Fragment fragment = new SeatSelectionFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("busData", busData);
        fragment.setArguments(bundle);
        showTab(fragment);
    }

    private void showAmenitiesTab() {
        seatsPanel.setVisibility(View.GONE);
        amenitiesPanel.setVisibility(View.VISIBLE);
        reviewsPanel.setVisibility(View.GONE);
        Fragment fragment = new AmenitiesFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("busData", busData);
        fragment.setArguments(bundle);
        showTab(fragment);
    }

    private void showReviewsTab() {
        seatsPanel.setVisibility(View.GONE);
        amenitiesPanel.setVisibility(View.GONE);
        reviewsPanel.setVisibility(View.VISIBLE);
        Fragment fragment = new BusReviewsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("busData", busData);
        fragment.setArguments(bundle);
        showTab(fragment);
    }

    @Override
    public void onClick(View v) {
        // bindViews registers this listener only on the three tab labels, and any other id matches
        // no case.
        switch (v.getId()) {
            case R.id.seatsTV:
                showSeatsTab();
                break;
            case R.id.amenitiesTV:
                showAmenitiesTab();
                break;
            case R.id.reviewsTV:
                showReviewsTab();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Both values are read only when "date" is present, but busData is used for the title
        // right after.
        if (bundle != null && bundle.containsKey("date")) {
            date = bundle.getString("date");
            busData = bundle.getParcelable("busData");
        }
        activity.setupActionBar(busData.title, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView != null ? rootView : inflater.inflate(R.layout.fg_bus_details, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        bindViews();
        // The seats tab opens by default each time the view is created.
        showSeatsTab();
    }
}
