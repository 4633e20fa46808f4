package com.torsazo.companion.appstore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * The app's score in stars (0-5).
 */
public class AppCommentScoreView extends RatingBar {
    public AppCommentScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIsIndicator(true);
    }

    public void setScore(float score) {
        setRating(score);
    }
}
