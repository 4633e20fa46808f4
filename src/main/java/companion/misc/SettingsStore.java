package companion.misc;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;

/**
 * The wearable API: the Api to add to a TorsazoApiClient, and its calls under the names the
 * callers use. Every field is the one WearableApiImpl.
 */
public class SettingsStore {
    public static final Api API = WearableApiClient.API;
    public static final Api api = API;

    public static final DataApi DATA_API = WearableApiImpl.INSTANCE;
    public static final DataApi dataApi = WearableApiImpl.INSTANCE;
    public static final DataApi dataStore = WearableApiImpl.INSTANCE;
    public static final DataApi messageSender = WearableApiImpl.INSTANCE;

    public static final MessageApi MESSAGE_API = WearableApiImpl.INSTANCE;
    public static final MessageApi messageApi = WearableApiImpl.INSTANCE;
    public static final MessageApi sender = WearableApiImpl.INSTANCE;
    public static final MessageApi messageRegistrar = WearableApiImpl.INSTANCE;

    public static final NodeApi NODE_API = WearableApiImpl.INSTANCE;
    public static final NodeApi nodeApi = WearableApiImpl.INSTANCE;
    public static final NodeApi peerManager = WearableApiImpl.INSTANCE;
    public static final NodeApi nodeRegistrar = WearableApiImpl.INSTANCE;

    public static final ConfigApi CONFIG_API = WearableApiImpl.INSTANCE;
    public static final ConnectionApi CONNECTION_API = WearableApiImpl.INSTANCE;
    public static final PairingFlagStore PAIRING_FLAGS = WearableApiImpl.INSTANCE;
    public static final PairingFlagStore pairingFlagStore = WearableApiImpl.INSTANCE;
    public static final CloudSyncApi cloudSync = WearableApiImpl.INSTANCE;
    public static final WearInfoApi wearInfo = WearableApiImpl.INSTANCE;

    protected SettingsStore() {
    }

    /** The pairing flag and the watch configuration the node service connects with. */
    public interface PairingFlagStore {
        PendingResult<Status> setPairingEnabled(TorsazoApiClient client, boolean enabled);

        /** An empty name or address keeps the stored one. */
        PendingResult<Status> setConnectionConfig(TorsazoApiClient client, ConnectionConfiguration config);

        PendingResult<StatusResult.Result> getConnectionConfig(TorsazoApiClient client);

        /** Switches the Bluetooth channel off until a configuration switches it on. */
        PendingResult<Status> disableConnection(TorsazoApiClient client);

        /** The paired watch's name and whether a node is connected. */
        PendingResult<StatusResult.Data> queryStatus(TorsazoApiClient client);

        default PendingResult<Status> setConfiguration(TorsazoApiClient client, ConnectionConfiguration config) {
            return setConnectionConfig(client, config);
        }

        default PendingResult<StatusResult.Result> getConfiguration(TorsazoApiClient client) {
            return getConnectionConfig(client);
        }

        /** Forgets the paired watch: its configuration and its node-list entry. */
        static PendingResult<Status> reset(TorsazoApiClient client) {
            return WearableApiImpl.INSTANCE.reset(client, null);
        }

        /** Forgets the paired watch and sets the pairing flag. */
        static PendingResult<Status> reset(TorsazoApiClient client, boolean pairingEnabled) {
            return WearableApiImpl.INSTANCE.reset(client, pairingEnabled);
        }
    }

    public interface ConfigApi {
        /** The stored name and address of the watch. */
        PendingResult<StatusResult.ConfigResult> getConfig(TorsazoApiClient client);
    }

    public interface ConnectionApi {
        /** Drops the Bluetooth link; it stays down until a configuration switches it on. */
        PendingResult<Status> disconnect(TorsazoApiClient client);
    }

    public interface CloudSyncApi {
        /** Switches the cloud-sync channel off. */
        PendingResult<Status> disable(TorsazoApiClient client);
    }

    public interface WearInfoApi {
        /** Forgets the stored identity of the watch, which was reset. */
        PendingResult<Status> clear(TorsazoApiClient client);
    }

    /** The signed-in flag, written as this app's data item LoginState.PATH for the watch. */
    public static final class LoginState {
        public static final String PATH = "/account/login_state";
        public static final String KEY = "logged_in";

        private LoginState() {
        }

        public static PendingResult<DataApi.DataItemResult> put(TorsazoApiClient client, boolean loggedIn) {
            DataMapRequest request = DataMapRequest.create(PATH);
            request.getDataMap().putBoolean(KEY, loggedIn);
            return dataApi.putDataItem(client, request.asRequest());
        }
    }
}
