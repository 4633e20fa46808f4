package companion.misc;

import com.torsazo.android.wearable.WearableService;

/**
 * The Bluetooth channel of a watch paired with an iPhone (role 5004), over IosBluetoothServer. The
 * phone never has this role.
 */
public class IosBluetoothChannel extends BluetoothChannel {

    public IosBluetoothChannel(WearableService service) {
        super(new IosBluetoothServer(service));
    }
}
