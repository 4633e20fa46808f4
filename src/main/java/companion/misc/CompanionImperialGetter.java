package companion.misc;

import android.content.Context;

import com.torsazo.wear.companion.setup.settings.UnitsReceiver;
import com.torsazo.wear.util.UnitsUtility;

import java.util.Locale;

/**
 * UnitsUtility's getter: the units setting the watch sent (UnitsReceiver); until the watch sent
 * one, the locale's (imperial in the US, Liberia and Myanmar).
 */
public class CompanionImperialGetter implements UnitsUtility.ImperialGetter {

    @Override
    public boolean isImperial(Context context) {
        String units = Prefs.get(context, UnitsReceiver.PREFS_FILE, UnitsReceiver.KEY_UNITS, null);
        if (units != null) {
            return UnitsReceiver.UNITS_IMPERIAL.equals(units);
        }
        String country = Locale.getDefault().getCountry();
        return "US".equals(country) || "LR".equals(country) || "MM".equals(country);
    }
}
