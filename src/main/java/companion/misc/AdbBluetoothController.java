package companion.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torsazo.companion.R;
import com.torsazo.watch.apps.adboverbluetooth.AdbHubService;

/**
 * The advanced settings' ADB-over-Bluetooth switch: keeps the setting (AdbSettings, which the boot
 * receiver reads), starts or stops AdbHubService, and turns the hub's state broadcasts into a
 * status line for the listener.
 */
public class AdbBluetoothController {
    private static final String ACTION_HUB_CHANGED = "com.torsazo.ticwear.companion.BT_HUB_SERVICE_CHANGED";
    private static AdbBluetoothController sInstance;

    public interface Listener {
        void onCheckChanged(boolean enabled);

        void onSummaryChanged(String summary);
    }

    private final Context context;
    private Listener listener;

    private final BroadcastReceiver hubReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                listener.onSummaryChanged(summary(intent));
            }
        }
    };

    private AdbBluetoothController(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AdbBluetoothController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdbBluetoothController(context);
        }
        return sInstance;
    }

    /** Tells the listener the stored setting at once, and the hub's last state (a sticky broadcast). */
    public AdbBluetoothController setListener(Listener listener) {
        release();
        this.listener = listener;
        listener.onCheckChanged(AdbSettings.isEnabled(context));
        context.registerReceiver(hubReceiver, new IntentFilter(ACTION_HUB_CHANGED));
        return this;
    }

    public void setEnabled(boolean enabled) {
        AdbSettings.setEnabled(context, enabled);
        Intent hub = new Intent(context, AdbHubService.class);
        if (enabled) {
            context.startService(hub);
        } else {
            context.stopService(hub);
        }
    }

    public void release() {
        if (listener != null) {
            listener = null;
            context.unregisterReceiver(hubReceiver);
        }
    }

    private String summary(Intent state) {
        if (!state.getBooleanExtra("service_running", false)) {
            return context.getString(R.string.adb_hub_stopped);
        }
        return context.getString(R.string.adb_hub_status,
                context.getString(state.getBooleanExtra("host_connected", false)
                        ? R.string.adb_hub_connected : R.string.adb_hub_disconnected),
                context.getString(state.getBooleanExtra("target_connected", false)
                        ? R.string.adb_hub_connected : R.string.adb_hub_disconnected));
    }
}
