package companion.misc;

import com.torsazo.android.wearable.WearableService;

/**
 * The watch's (role 5001) Bluetooth channel: the RFCOMM server that waits for the phone. The phone
 * never has this role.
 */
public class WearBluetoothChannel extends BluetoothChannel {

    public WearBluetoothChannel(WearableService service) {
        super(new BluetoothServer(service));
    }
}
