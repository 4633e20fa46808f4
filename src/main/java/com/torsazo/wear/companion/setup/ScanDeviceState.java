/*
 * Setup state for scanning: entering shows ScanDeviceFragment through the controller. EVENT_FOUND
 * pushes ConnectDeviceState with no pop given, EVENT_BLUETOOTH_OFF pops through this state and
 * pushes TurnOnBluetoothState, and EVENT_BACK only pops through it.
 */
package com.torsazo.wear.companion.setup;

import com.torsazo.wear.companion.fsm.State;
import com.torsazo.wear.companion.fsm.Transition;
import com.torsazo.wear.companion.fsm.Transitions;

@SuppressWarnings("unused")
@Transitions({
        @Transition(event = "EVENT_FOUND", push = ConnectDeviceState.class),
        @Transition(event = "EVENT_BLUETOOTH_OFF", popThrough = ScanDeviceState.class,
                    push = TurnOnBluetoothState.class),
        @Transition(event = "EVENT_BACK", popThrough = ScanDeviceState.class)
})
public class ScanDeviceState extends State {
    @Override
    public void onEnter(String event, Object argObj) {
        getController().switchToFragment(ScanDeviceFragment.class);
    }
}
