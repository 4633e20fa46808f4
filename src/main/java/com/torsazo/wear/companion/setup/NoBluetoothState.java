/*
 * Setup state for when Bluetooth is unavailable: entering it asks the controller to switch to
 * NoBluetoothFragment, and its only event, EVENT_BACK, pops through this state.
 */
package com.torsazo.wear.companion.setup;

import com.torsazo.wear.companion.fsm.State;
import com.torsazo.wear.companion.fsm.Transition;
import com.torsazo.wear.companion.fsm.Transitions;

@SuppressWarnings("unused")
@Transitions({
        @Transition(event = "EVENT_BACK", popThrough = NoBluetoothState.class)
})
public class NoBluetoothState extends State {
    @Override
    public void onEnter(String event, Object argObj) {
        getController().switchToFragment(NoBluetoothFragment.class);
    }
}
