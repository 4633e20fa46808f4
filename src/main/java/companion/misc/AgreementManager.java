package companion.misc;

import android.app.Activity;
import android.content.Context;

/**
 * The health-data agreement: the health center asks for it until the user accepts, and the
 * acceptance is kept (preferences file "health", key "health_agreement_accepted").
 */
public class AgreementManager {
    static final String PREFS_FILE = "health";
    static final String KEY_ACCEPTED = "health_agreement_accepted";
    private static final AgreementManager INSTANCE = new AgreementManager();

    public static AgreementManager getInstance() {
        return INSTANCE;
    }

    /** True until the user has accepted the agreement. */
    public boolean needsAgreement(Context context) {
        return !Prefs.getBoolean(context, PREFS_FILE, KEY_ACCEPTED, false);
    }

    /** Shows the agreement again. */
    public void showAgreement(Activity activity) {
        new AgreementDialog(activity).show();
    }

    void accept(Context context) {
        Prefs.putBoolean(context, PREFS_FILE, KEY_ACCEPTED, true);
    }
}
