package companion.misc;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.lang.reflect.Method;

/**
 * Bond operations that BluetoothDevice keeps hidden, called by reflection. Each answers false when
 * the platform refuses or lacks the method.
 */
public class BluetoothBondHelper {

    private static final String TAG = "BluetoothBondHelper";

    /** Forgets the bond with the device. */
    public static boolean removeBond(BluetoothDevice device) {
        return invoke(device, "removeBond");
    }

    /** Cancels a bond in progress. */
    public static boolean cancelBond(BluetoothDevice device) {
        return invoke(device, "cancelBondProcess");
    }

    public static boolean cancelBonding(BluetoothDevice device) {
        return cancelBond(device);
    }

    /**
     * A bond is broken when the device is bonded but the stack keeps none of its services (the
     * watch forgot the phone, or its records were lost), so it must be paired again.
     */
    public static boolean isBondBroken(BluetoothDevice device) {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            return false;
        }
        ParcelUuid[] uuids = device.getUuids();
        return uuids == null || uuids.length == 0;
    }

    private static boolean invoke(BluetoothDevice device, String name) {
        try {
            Method method = BluetoothDevice.class.getMethod(name);
            Object result = method.invoke(device);
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            Logger.log(TAG, name + " failed: " + e);
            return false;
        }
    }
}
