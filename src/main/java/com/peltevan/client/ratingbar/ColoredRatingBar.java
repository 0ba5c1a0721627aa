/*
 * Sets the bar to five stars in whole-star steps with nothing chosen. It also hands its change
 * callback to a listener typed on this class, so callers get a ColoredRatingBar without casting.
 */
package com.peltevan.client.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * Five-star bar the user touches to give a score in whole stars; 0 means nothing chosen yet.
 */
public class ColoredRatingBar extends RatingBar {

    public interface OnRatingBarChangeListener {
        void onRatingChanged(ColoredRatingBar ratingBar, float rating, boolean fromUser);
    }

    public ColoredRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumStars(5);
        // A step of 1 rounds each touch to a whole star.
        setStepSize(1);
        setRating(0);
    }

    public void setOnRatingBarChangeListener(final OnRatingBarChangeListener listener) {
        super.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The listener must be non-null, or the first rating change throws. This passes
                // this bar rather than the platform's RatingBar argument.
                listener.onRatingChanged(ColoredRatingBar.this, rating, fromUser);
            }
        });
    }
}
