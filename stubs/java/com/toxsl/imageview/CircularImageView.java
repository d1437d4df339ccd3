// Stand-in for the maker's round image view (no registry serves it): a plain ImageView that
// loads its picture from a URL with Picasso.
package com.toxsl.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class CircularImageView extends ImageView {

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        if (url != null && !url.isEmpty()) {
            Picasso.with(getContext()).load(url).into(this);
        }
    }
}
