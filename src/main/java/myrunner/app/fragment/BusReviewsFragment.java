/*
 * Shows the reviews for one bus and offers a dialog for entering a rating. onCreate reads the
 * BusData argument and requests api/bus/reviews with its id. onViewCreated binds the list to an
 * adapter built over the shared reviews list, so the response handler only refills that list and
 * notifies the adapter. The add-rating button is hidden at bind time, though its click still opens
 * the dialog. The dialog's close, OK and cancel views all route to this fragment's onClick, where
 * OK closes the dialog only after validateRating passes.
 */
package myrunner.app.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.adapter.BusReviewAdapter;
import myrunner.app.data.BusData;
import myrunner.app.data.Review;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusReviewsFragment extends BaseFragment {
    ListView reviewList;
    BusReviewAdapter reviewAdapter;
    /**
     * The fragment owns this list and shares it with reviewAdapter, so change it in place and then
     * notify the adapter.
     */
    ArrayList<Review> reviews=new ArrayList<>();
    ImageView closeImage;
    public Button addRatingButton,okButton,cancelButton;
    private View rootView;
    private EditText reviewEdit;
    private RatingBar ratingBar;
    private AlertDialog ratingDialog;
    private BusData busData;
    TextView emptyText;

    private void setupList() {
        reviewList=((ListView) rootView.findViewById(R.id.listLV));
        addRatingButton= ((Button) rootView.findViewById(R.id.addRatingBT));
        emptyText= ((TextView) rootView.findViewById(R.id.emptyTV));
        addRatingButton.setVisibility(View.GONE);
        // The adapter holds the same reviews list that onResponse clears and refills.
        reviewAdapter=new BusReviewAdapter(activity,0,reviews);
        reviewList.setAdapter(reviewAdapter);
        addRatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatingDialog();
            }
        });
    }

    private void loadReviews(){
        // Needs busData from the arguments, and the id is sent as the bus_id query parameter.
        requestManager.sendRequest("api/bus/reviews?bus_id="+busData.id,null,this);
    }

    private void showRatingDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        // Each call inflates a new dialog view and rebinds the rating bar, review box and buttons,
        // so these fields always point at the latest dialog.
        View dialogView =  View.inflate(activity, R.layout.dialog_rating_and_reviews, null);
        dialogBuilder.setView(dialogView);

        ratingBar = ((RatingBar) dialogView.findViewById(R.id.ratingRB));
        reviewEdit = ((EditText) dialogView.findViewById(R.id.reviewET));
        closeImage= ((ImageView) dialogView.findViewById(R.id.closeIV));
        okButton= ((Button) dialogView.findViewById(R.id.okBT));
        cancelButton= ((Button) dialogView.findViewById(R.id.cancelBT));
        // With the fragment itself registered, all three clicks go to onClick, which tells them
        // apart by view id.
        closeImage.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        ratingDialog = dialogBuilder.create();
        // With back-cancel and outside-touch dismissal off, the dialog closes only through the
        // close icon, the cancel button or an OK that passes validation.
        ratingDialog.setCancelable(false);
        ratingDialog.setCanceledOnTouchOutside(false);
        // A transparent window background lets the inflated layout draw its own shape without the
        // default dialog frame.
        ratingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if(!ratingDialog.isShowing())
            ratingDialog.show();
    }

    /**
     * Returns true only when the rating is non-zero and the trimmed review is non-empty. For
     * example, a 3-star rating with review "   " trims to "" and shows the write-a-review toast.
     */
    private boolean validateRating() {
        if (ratingBar.getRating() == 0) {
            showToast(getString(R.string.rtng_cant_be_zero));
        } else if (reviewEdit.getText().toString().trim().isEmpty()) {
            showToast(getString(R.string.plz_write_review));
        } else return true;
        return false;
    }

    @Override
    public void onResponse(String tag, String method, boolean successful, JSONObject data) {
        super.onResponse(tag,method,successful,data);
        if(tag.equals("bus") && method.equals("reviews")){
            if(successful){
                reviews.clear();
                JSONArray reviewArray=data.optJSONArray("list");
                for(int i=0;i<reviewArray.length();i++){
                    JSONObject jOreview=reviewArray.optJSONObject(i);
                    Review r=new Review();
                    r.id =jOreview.optString("id");
                    r.rate =jOreview.optString("rate");
                    // The same key is read twice, as text and as a number; optDouble gives NaN
                    // when the value is missing or not numeric.
                    r.rateValue =jOreview.optDouble("rate");
                    r.review =jOreview.optString("review");
                    r.busId =jOreview.optString("bus_id");
                    r.createTime =jOreview.optString("create_time");
                    r.createUserName =jOreview.optString("create_user_name");
                    r.imageFile =jOreview.optString("image_file");

                    reviews.add(r);
                }
                // Relies on setupList having created reviewAdapter before the reply arrives.
                reviewAdapter.notifyDataSetChanged();
            }else{
                // Only a failed reply shows the empty text; a successful reply with an empty list
                // leaves it as the layout set it.
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.no_review_found);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.closeIV:
                ratingDialog.dismiss();
                break;
            case R.id.okBT:
                if(validateRating()) {
                    if(ratingDialog.isShowing()){
                        ratingDialog.dismiss();
                    }
                    // Only a toast follows, and this method does not send the rating or review
                    // anywhere.
                    showToast("Done");
                }
                break;
            case R.id.cancelBT:
                ratingDialog.dismiss();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments=getArguments();
        if (arguments != null && arguments.containsKey("busData")) {
            this.busData = arguments.getParcelable("busData");
        }
        // The request is sent in onCreate, before any view exists, so handling its reply needs
        // onViewCreated to have run first.
        loadReviews();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the root's layout_* attributes are not
        // resolved against the container.
        View view=inflater.inflate(R.layout.fg_bus_reviews,null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupList finds its views through rootView, so this assignment must come first.
        rootView=view;
        setupList();
    }
}
