package com.torsazo.companion.view.numberpicker;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import java.lang.reflect.Field;

/**
 * The platform number picker whose selection divider can take a colour.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Paints the two lines around the selected value in color. The platform keeps the divider in a
     * private field; where it cannot be reached the theme's divider stays.
     */
    public void setPickerDividerColor(int color) {
        try {
            Field divider = android.widget.NumberPicker.class.getDeclaredField("mSelectionDivider");
            divider.setAccessible(true);
            divider.set(this, new ColorDrawable(color));
            invalidate();
        } catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
            // the theme's divider stays
        }
    }
}
