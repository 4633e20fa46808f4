package companion.misc;

import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;

/**
 * Pairing steps the account screens take on the data layer.
 */
public final class PairingActions {

    private PairingActions() {
    }

    /** Sets the data layer's pairing flag (SettingsStore.PAIRING_FLAGS). */
    public static final class SetPairingFlagAction {
        private SetPairingFlagAction() {
        }

        public static PendingResult<Status> apply(TorsazoApiClient client, boolean enabled) {
            return SettingsStore.PAIRING_FLAGS.setPairingEnabled(client, enabled);
        }
    }
}
