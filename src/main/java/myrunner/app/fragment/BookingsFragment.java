/*
 * Shows the signed-in user's bookings in a list and carries out the actions offered on them:
 * cancel, pay a pending booking, rate a trip, view a ticket, track the bus and read the booking
 * policy. Each server call goes through requestManager with this fragment as the callback, and
 * every reply arrives in onResponse, which branches on the type and action pair to parse data,
 * show a dialog or swap fragments. onCreateView sends the bookings request, and onViewCreated
 * builds the adapter over backingList. The reply refills that same list, so bookingAdapter and
 * emptyText must exist by then. The rating dialog keeps its views in fields so its OK handler and
 * the rating reply can reach them.
 */
package myrunner.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.toxsl.volley.toolbox.RequestParams;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.adapter.MyBookingsAdapter;
import myrunner.app.data.Booking;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingsFragment extends BaseFragment {
    private View rootView;
    private ListView listView;
    TextView emptyText;
    MyBookingsAdapter bookingAdapter;
    private Dialog dialog;
    private EditText reviewField;
    private RatingBar ratingBar;
    public Button okButton;
    public Button cancelButton;
    private AlertDialog ratingDialog;
    ImageView closeIcon;
    /**
     * Owned by this fragment and shared with bookingAdapter; onResponse clears and refills it in
     * place rather than replacing it, so the adapter keeps seeing the current data.
     */
    ArrayList<Booking> backingList = new ArrayList<>();


    /**
     * Sends the rating and review as form fields, with the booking id in the query string. The
     * reply is handled by the bus and rating branch of onResponse, which dismisses ratingDialog on
     * success.
     */
    final void submitRating(String rating, String review, String id) {
        RequestParams requestParams = new RequestParams();
        requestParams.a("Rating[review]", review);
        requestParams.a("Rating[rate]", rating);
        requestManager.sendRequest("api/bus/rating?id=" + id, requestParams, this);
    }

    /**
     * Asks for confirmation before a zero rating is sent. The anonymous subclass's onClick reads
     * this method's final parameters, not the fields stored by RatingConfirmListener.
     */
    private void confirmZeroRating(final String rating, final String review, final String id) {
        RatingConfirmListener ratingConfirmListener
                = new RatingConfirmListener(rating, review, id) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        submitRating(rating, review, id);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Only this confirmation closes; the rating dialog stays open so the user
                        // can change the rating.
                        dialog.dismiss();
                        break;
                }
            }
        };
        new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.are_you_sure_for_zero_rate))
                .setPositiveButton("Yes", ratingConfirmListener)
                .setNegativeButton("No", ratingConfirmListener)
                .show();
    }

    private void showPolicyDialog(String title, String description) {
        // The dialog is kept in a field so the OK listener below can dismiss it.
        dialog = new Dialog(activity, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.booking_policy_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        TextView descTv = (TextView) dialog.findViewById(R.id.descTV);
        TextView titleTV = (TextView) dialog.findViewById(R.id.titleTV);
        Button okBT = (Button) dialog.findViewById(R.id.OkBT);
        titleTV.setText(title);
        descTv.setText(description);
        okBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    private void loadBookings() {
        // No form parameters; the reply is handled by the booking and my branch of onResponse.
        requestManager.sendRequest("api/booking/my", null, this);
    }

    private void setupList() {
        listView = (ListView) rootView.findViewById(R.id.listLV);
        emptyText = (TextView) rootView.findViewById(R.id.emptyTV);
        // Hidden until a failed bookings reply shows it.
        emptyText.setVisibility(View.GONE);
        // The adapter wraps backingList itself, so later refreshes only mutate the list and call
        // notifyDataSetChanged.
        bookingAdapter = new MyBookingsAdapter(activity, 0, backingList, this);
        listView.setAdapter(bookingAdapter);
    }

    private void openPayment(String url) {
        PaymentFragment paymentFragment = new PaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        // The status value tells PaymentFragment the payment is for a customer booking.
        bundle.putString("status", "customerBooking");
        paymentFragment.setArguments(bundle);
        // Added to the back stack so Back returns to this list.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, paymentFragment).addToBackStack(null).commit();
    }

    public void openTicket(String ticketView, String id) {
        TicketViewFragment tvf = new TicketViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ticketurl", ticketView);
        bundle.putString("bookingId", id);
        tvf.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, tvf).addToBackStack(null).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setupActionBar("Bookings", false);
        setHasOptionsMenu(true);
        // The request is sent before the view is inflated. The reply uses bookingAdapter and
        // emptyText, which setupList creates in onViewCreated.
        loadBookings();
        // Inflated with no parent, so no layout parameters from the container are applied.
        return inflater.inflate(R.layout.fg_my_bookings, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so setupList can find the list and empty-text views.
        rootView = view;
        setupList();
    }

    @Override
    public void onResponse(String type, String action, boolean status, JSONObject response) {
        super.onResponse(type, action, status, response);
        if (type.equals("booking") && action.equals("my")) {
            // Cleared before parsing so a reload does not duplicate rows. On failure the list
            // stays empty.
            backingList.clear();
            if (status) {
                JSONArray responseArray = response.optJSONArray("list");
                for (int i = 0; i < responseArray.length(); i++) {
                    JSONObject jsonObject = responseArray.optJSONObject(i);
                    // Each booking is built from a fresh Parcel and then filled field by field.
                    // optString yields an empty string for absent keys.
                    Booking jsonData = new Booking(Parcel.obtain());
                    jsonData.id = jsonObject.optString("id");
                    jsonData.date = jsonObject.optString("date");
                    jsonData.price = jsonObject.optString("price");
                    jsonData.busId = jsonObject.optString("bus_id");
                    jsonData.title = jsonObject.optString("title");
                    jsonData.fromCity = jsonObject.optString("from_city");
                    jsonData.toCity = jsonObject.optString("to_city");
                    jsonData.fare = jsonObject.optString("fare");
                    jsonData.startTime = jsonObject.optString("start_time");
                    jsonData.endTime = jsonObject.optString("end_time");
                    jsonData.estimatedTime = jsonObject.optString("estimated_time");
                    jsonData.busType = jsonObject.optString("bus_type");
                    jsonData.totalSeatsBooked = jsonObject.optString("total_seats_booked");
                    jsonData.createUserName = jsonObject.optString("create_user_name");
                    jsonData.createUserName = jsonObject.optString("create_user_name");
                    jsonData.ticket = jsonObject.optString("ticket");
                    // The key uses a hyphen, unlike the other keys.
                    jsonData.viewTicket = jsonObject.optString("view-ticket");
                    jsonData.state = jsonObject.optString("state");
                    jsonData.isReview = jsonObject.optString("isReview");
                    jsonData.stoppageTitle = jsonObject.optString("stoppage_title");
                    // Co-passengers are optional. When present, each becomes a Booking in
                    // coPassengers, and its seat number is also collected into seats.
                    if (jsonObject.has("coPassengers")) {
                        ArrayList<String> seats = new ArrayList<>();
                        JSONArray coPassArray = jsonObject.optJSONArray("coPassengers");
                        for (int j = 0; j < coPassArray.length(); j++) {
                            JSONObject coObject = coPassArray.optJSONObject(j);
                            Booking coPassData = new Booking(Parcel.obtain());
                            // optInt gives 0 when the id is missing, so the stored id is then "0".
                            coPassData.id = coObject.optInt("id") + "";
                            coPassData.passengerName = coObject.optString("name");
                            coPassData.age = coObject.optString("age");
                            coPassData.date = coObject.optString("date");
                            coPassData.seatNo = coObject.optString("seat_no");
                            seats.add(coPassData.seatNo);
                            coPassData.contactNo = coObject.optString("contact_no");
                            coPassData.genderId = coObject.optString("gender_id");
                            coPassData.gender = coObject.optString("gender");
                            coPassData.busId = coObject.optString("bus_id");
                            jsonData.coPassengers.add(coPassData);
                        }
                        // Joins the seat numbers into one string. For example, seats 12 and 14
                        // give "[12, 14]", then "12, 14" once the brackets go, then "12,14" once
                        // the spaces go. Spaces inside a seat number are removed too.
                        String originalString = seats.toString();
                        String removedCommas = originalString.replace("[", "").
                                replace("]", "");
                        String pureData = removedCommas.replace(" ", "");
                        jsonData.seatNumbers = pureData;
                    }
                    backingList.add(jsonData);
                }
                bookingAdapter.notifyDataSetChanged();
            } else {
                // The adapter is notified of the now empty list before the empty message and the
                // server's error are shown.
                bookingAdapter.notifyDataSetChanged();
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("No booking found yet");
                showToast("" + response.optString("error"));
            }
        } else if (type.equals("booking") && action.equals("ticket")) {
            if (status) {
                String ticketUrl = response.optString("ticket_view");
                TicketViewFragment tvf = new TicketViewFragment();
                Bundle bundle = new Bundle();
                // The ticket URL is passed under "ttt", and this transaction is not added to the
                // back stack, unlike openTicket.
                bundle.putString("ttt", ticketUrl);
                tvf.setArguments(bundle);
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, tvf)
                        .commit();
            } else {
                showToast("" + response.optString("error"));
            }
        } else if (type.equals("booking") && action.equals("cancel")) {
            if (status) {
                showToast(response.optString("message"));
                // After a successful cancel the container switches to BookingHistoryFragment
                // without a back-stack entry.
                activity.getSupportFragmentManager().beginTransaction().
                        replace(R.id.container, new BookingHistoryFragment()).commit();
            } else {
                showToast("" + response.optString("error"));
            }
        } else if (type.equals("page") && action.equals("get")) {
            if (status) {
                // The reply's details object carries the page title and text, which are shown in
                // the policy dialog.
                String title = response.optJSONObject("details").optString("title");
                String description = response.optJSONObject("details").optString("description");
                showPolicyDialog(title, description);
            } else {
                showToast("" + response.optString("error"));
            }
        } else if (type.equals("bus") && action.equals("rating")) {
            if (status) {
                // Closes the rating dialog opened by showRatingDialog, then replaces this screen
                // with a new BookingsFragment, which reloads the list with the rating applied.
                ratingDialog.dismiss();
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new BookingsFragment())
                        .commit();
                showToast("" + response.optString("message"));
            } else {
                showToast("" + response.optString("error"));
            }
        } else if (type.equals("booking") && action.equals("pending")) {
            if (status) {
                // A pending booking's reply supplies the payment URL, which opens PaymentFragment.
                String url = response.optString("pay_url");
                openPayment(url);
            } else {
                showToast("" + response.optString("error"));
            }
        }
    }

    /**
     * Sends the cancel reason as a form field and the booking id in the query string; the booking
     * and cancel branch handles the reply.
     */
    public void cancelBooking(String bookId, String reason) {
        RequestParams requestParams = new RequestParams();
        requestParams.a("Booking[reason]", reason);
        requestManager.sendRequest("api/booking/cancel?id=" + bookId, requestParams, this);
    }

    public void loadPolicyPage() {
        // The reply is handled by the page and get branch, which opens the policy dialog.
        requestManager.sendRequest("api/page/get?type_id=" + 3, null, this);
    }

    public void openBusDetail(String busId) {
        BusTrackFragment btf = new BusTrackFragment();
        Bundle bundle = new Bundle();
        bundle.putString("bus_id", busId);
        btf.setArguments(bundle);
        // BusTrackFragment receives the bus id and is added to the back stack.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, btf).addToBackStack(null).commit();
    }

    public void checkPendingBooking(String bookId) {
        // A successful reply carries pay_url and leads to openPayment.
        requestManager.sendRequest("api/booking/pending?id=" + bookId, null, this);
    }

    /**
     * Builds a new rating dialog on each call and stores its views in fields that the OK handler
     * and the rating reply use.
     */
    public void showRatingDialog(String bookId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = View.inflate(activity, R.layout.dialog_rating_and_reviews, null);
        builder.setView(view);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingRB);
        reviewField = (EditText) view.findViewById(R.id.reviewET);
        closeIcon = (ImageView) view.findViewById(R.id.closeIV);
        okButton = (Button) view.findViewById(R.id.okBT);
        cancelButton = (Button) view.findViewById(R.id.cancelBT);
        // The anonymous listeners set further down replace these three, since a View keeps only
        // one click listener.
        closeIcon.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        ratingDialog = builder.create();
        // The dialog cannot be dismissed by Back or an outside touch; only the close icon, the
        // cancel button or a successful rating reply closes it.
        ratingDialog.setCancelable(false);
        ratingDialog.setCanceledOnTouchOutside(false);
        // The booking id travels on the OK button's tag and is read back in its click handler.
        okButton.setTag(bookId);
        ratingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (!ratingDialog.isShowing()) {
            ratingDialog.show();
        }
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingDialog.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String bookingId = (String) v.getTag();
                // The rating is sent as the float's string form, such as "3.5", or "0.0" for no
                // stars.
                final String rating = String.valueOf(ratingBar.getRating());
                final String review = reviewField.getText().toString();
                // A zero rating goes to confirmation even with an empty review. A non-zero rating
                // needs a non-empty review. The review is not trimmed, so one made only of spaces
                // passes.
                if (ratingBar.getRating() == 0) {
                    confirmZeroRating(rating, review, bookingId);
                } else {
                    if (review.isEmpty()) {
                        showToast(getString(R.string.plz_enetr_review));
                    } else {
                        submitRating(rating, review, bookingId);
                    }
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingDialog.dismiss();
            }
        });
    }

    /**
     * Holds a rating, review and booking id; its own onClick does nothing, so the behaviour comes
     * from the subclass in confirmZeroRating.
     */
    class RatingConfirmListener implements DialogInterface.OnClickListener {

        String rating, review, bookingId;

        RatingConfirmListener(String rating, String review, String bookingId) {
            this.rating = rating;
            this.review = review;
            this.bookingId = bookingId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }
}
