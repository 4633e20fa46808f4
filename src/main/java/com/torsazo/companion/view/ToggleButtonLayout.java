package com.torsazo.companion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of labels of which one is selected: each child is tagged with its Integer index; a tap
 * selects that child and tells the listener.
 */
public class ToggleButtonLayout extends LinearLayout implements View.OnClickListener {

    public interface ToggleButtonListener {
        void onToggle(ToggleButtonLayout layout, View child);
    }

    private ToggleButtonListener mListener;

    public ToggleButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTag(i);
            getChildAt(i).setOnClickListener(this);
        }
    }

    public void setToggleButtonListener(ToggleButtonListener listener) {
        mListener = listener;
    }

    public void setSelection(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onClick(View child) {
        setSelection((Integer) child.getTag());
        if (mListener != null) {
            mListener.onToggle(this, child);
        }
    }
}
