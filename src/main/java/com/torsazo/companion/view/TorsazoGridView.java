package com.torsazo.companion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that lays out all its rows instead of scrolling them, so it can sit in a scrolling
 * form that scrolls as a whole.
 */
public class TorsazoGridView extends GridView {

    public TorsazoGridView(Context context) {
        super(context);
    }

    public TorsazoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TorsazoGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As tall as all rows need (the largest size a measure spec can carry).
        int allRows = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, allRows);
    }
}
