package companion.misc;

import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.TorsazoApiClient;

/**
 * The signed-in account's values that the watch reads from this app's data items.
 */
public final class AccountSettings {

    private AccountSettings() {
    }

    /** The account's wwid, written as the data item Wwid.PATH, as LoginState writes its flag. */
    public static final class Wwid {
        public static final String PATH = "/account/wwid";
        public static final String KEY = "wwid";

        private Wwid() {
        }

        public static PendingResult<DataApi.DataItemResult> put(TorsazoApiClient client, String wwid) {
            DataMapRequest request = DataMapRequest.create(PATH);
            request.getDataMap().putString(KEY, wwid);
            return SettingsStore.dataApi.putDataItem(client, request.asRequest());
        }
    }
}
