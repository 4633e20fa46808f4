/*
 * Setup state asking for Bluetooth to be turned on: entering shows TurnOnBluetoothFragment;
 * EVENT_BLUETOOTH_ON pops through this state and pushes ScanDeviceState, and EVENT_BACK only pops
 * through it.
 */
package com.torsazo.wear.companion.setup;

import com.torsazo.wear.companion.fsm.State;
import com.torsazo.wear.companion.fsm.Transition;
import com.torsazo.wear.companion.fsm.Transitions;

@SuppressWarnings("unused")
@Transitions({
        @Transition(event = "EVENT_BACK", popThrough = TurnOnBluetoothState.class),
        @Transition(event = "EVENT_BLUETOOTH_ON", popThrough = TurnOnBluetoothState.class,
                    push = ScanDeviceState.class)
})
public class TurnOnBluetoothState extends State {
    @Override
    public void onEnter(String event, Object argObj) {
        getController().switchToFragment(TurnOnBluetoothFragment.class);
    }
}
