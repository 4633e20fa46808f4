/*
 * Chooses the step length unit label and converts a step length from meters to feet when imperial
 * units are in use.
 */
package companion.misc;

import android.content.Context;

import com.torsazo.wear.util.UnitsUtility;

public class StepLengthUnits {
    public static String getStepLengthLabel(Context context, boolean isImperial) {
        return isImperial ? context.getString(R.string.health_sport_data_unit_step_length_imperial)
                : context.getString(R.string.health_sport_data_unit_step_length);
    }

    /**
     * Metric values pass through unchanged as meters.
     */
    public static float toDisplayStepLength(float stepLengthInMeter, boolean isImperial) {
        return (isImperial) ? UnitsUtility.Length.m2ft(stepLengthInMeter) : stepLengthInMeter;
    }
}
