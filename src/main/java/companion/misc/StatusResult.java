package companion.misc;

import com.torsazo.android.wearable.internal.ConnectionConfiguration;

/** Results of the pairing and configuration calls. */
public interface StatusResult {

    /** The stored watch configuration (name, address, role, Bluetooth switch). */
    interface Result extends com.torsazo.android.common.api.Result {
        ConnectionConfiguration getConfiguration();
    }

    /** The stored watch configuration, as CONFIG_API answers it. */
    interface ConfigResult extends com.torsazo.android.common.api.Result {
        ConnectionConfiguration getConfig();
    }

    /** The pairing status. */
    interface Data extends com.torsazo.android.common.api.Result {
        PairingStatus getData();
    }

    /** The paired watch's name and whether a node is connected now. */
    final class PairingStatus {
        private final String deviceName;
        private final boolean connected;

        public PairingStatus(String deviceName, boolean connected) {
            this.deviceName = deviceName;
            this.connected = connected;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public boolean isConnected() {
            return connected;
        }

        @Override
        public String toString() {
            return "PairingStatus[" + deviceName + ", connected=" + connected + "]";
        }
    }
}
