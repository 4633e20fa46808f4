package com.torsazo.companion.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torsazo.companion.R;

/**
 * An on/off switch. A tap flips it and tells the listener, and turnOn/turnOff set it and tell the
 * listener as a tap does; the other setters (setToggleOn, setOnSilently and their off twins)
 * only change what it shows, so screens can restore a stored state or put a switch back without
 * hearing their own listener. The layout may give the first state with android:checked, which
 * initState() shows.
 */
public class ToggleButton extends ImageView {

    public interface OnToggleListener {
        void onToggle(boolean on);
    }

    public interface OnToggleChangedListener extends OnToggleListener {
    }

    private final boolean initialOn;
    private boolean toggleOn;
    private OnToggleListener listener;

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.checked});
        initialOn = a.getBoolean(0, false);
        a.recycle();
        setClickable(true);
        show(initialOn);
    }

    public void setOnToggleChanged(OnToggleListener listener) {
        this.listener = listener;
    }

    /** Shows the state the layout gave, without telling the listener. */
    public void initState() {
        show(initialOn);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        turn(!toggleOn);
        return true;
    }

    /** Sets the state and tells the listener. */
    private void turn(boolean on) {
        show(on);
        if (listener != null) {
            listener.onToggle(toggleOn);
        }
    }

    public void setToggleOn() {
        show(true);
    }

    public void setToggleOff() {
        show(false);
    }

    public void turnOn() {
        turn(true);
    }

    public void turnOff() {
        turn(false);
    }

    public void setOnSilently() {
        show(true);
    }

    public void setOffSilently() {
        show(false);
    }

    private void show(boolean on) {
        toggleOn = on;
        setImageResource(on ? R.drawable.toggle_on : R.drawable.toggle_off);
    }
}
