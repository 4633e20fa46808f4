package mms;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * The phone's device name: the one set in the system settings, else its Bluetooth name, else its
 * model.
 */
public class DeviceNameProvider {

    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        if (TextUtils.isEmpty(name)) {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                name = adapter == null ? null : adapter.getName();
            } catch (SecurityException e) {
                name = null;
            }
        }
        return TextUtils.isEmpty(name) ? android.os.Build.MODEL : name;
    }
}
