/*
 * Setup state after a pairing failure: entering shows PairingFailedFragment through the
 * controller; EVENT_RETRY pops through this state and pushes ConnectDeviceState for another
 * attempt, while EVENT_BACK only pops through it.
 */
package com.torsazo.wear.companion.setup;

import com.torsazo.wear.companion.fsm.State;
import com.torsazo.wear.companion.fsm.Transition;
import com.torsazo.wear.companion.fsm.Transitions;

@SuppressWarnings("unused")
@Transitions({
        @Transition(event = "EVENT_RETRY", popThrough = PairingFailedState.class,
                    push = ConnectDeviceState.class),
        @Transition(event = "EVENT_BACK", popThrough = PairingFailedState.class),
})
public class PairingFailedState extends State {
    @Override
    public void onEnter(String event, Object argObj) {
        getController().switchToFragment(PairingFailedFragment.class);
    }
}
