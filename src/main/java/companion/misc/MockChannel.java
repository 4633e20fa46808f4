package companion.misc;

/**
 * The mock channel (role 5003): broadcasts between WearableService and TestWearableService in one
 * device, over BluetoothLocalTransport.
 */
public class MockChannel extends BluetoothChannel {

    public MockChannel() {
        super(new BluetoothLocalTransport());
    }
}
