/*
 * Shows bus reviews, each row with the reviewer's name, review text, reformatted time, star rating
 * and picture. getView reuses or inflates a row, and bindView reads the review at that position
 * from the list passed to the constructor.
 */
package myrunner.app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.toxsl.imageview.CircularImageView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;
import myrunner.app.data.Review;

/**
* This class is used as a adapter for review list.
*/
public class BusReviewAdapter extends ArrayAdapter<Review> {

    BaseActivity activity;

    ArrayList<Review> reviews = new ArrayList<>();

    public BusReviewAdapter(BaseActivity activity, int resource, ArrayList<Review> reviews) {
        super(activity, resource, reviews);
        this.activity = activity;
        this.reviews = reviews;
    }

    private View createView(ViewGroup viewGroup) {
        return activity.getLayoutInflater().inflate(R.layout.adapter_bus_reviews, viewGroup, false);
    }

    /**
     * All views are set on every call, so a recycled row shows nothing from its previous review.
     */
    private void bindView(final int position, View view) {
        CircularImageView circularImageView = (CircularImageView) view.findViewById(R.id.picCIV);
        TextView timeTV = (TextView) view.findViewById(R.id.timeTV);
        TextView userNameTV = (TextView) view.findViewById(R.id.nameTV);
        TextView reviewsTV = (TextView) view.findViewById(R.id.reviewTV);
        RatingBar ratingRB = (RatingBar) view.findViewById(R.id.ratingRB);

        userNameTV.setText(reviews.get(position).createUserName);
        reviewsTV.setText(reviews.get(position).review);
        // The stored time must match "yyyy-MM-dd HH:mm:ss"; a time part of 09:30:00 is shown as
        // "09:30 AM" after the day and month abbreviation.
        timeTV.setText(activity.reformatDate(reviews.get(position).createTime,
                                             "yyyy-MM-dd HH:mm:ss",
                                             "dd-MMM, hh:mm a"));

        // A review with no rating shows no stars.
        String rating = reviews.get(position).rate;
        if(rating == null || rating.trim().isEmpty()) {
            ratingRB.setRating(0);
        } else {
            // The trimmed text is parsed as a float, so " 3.5 " gives 3.5 stars; text that is not
            // a number makes parseFloat throw NumberFormatException.
            ratingRB.setRating(Float.parseFloat(rating.trim()));
        }

        // The review's imageFile value is handed to the circular image view as its image URL.
        circularImageView.setImageUrl(reviews.get(position).imageFile);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null)
            view = createView(viewGroup);

        bindView(position, view);

        return view;
    }
}
