/*
 * Setup state for connecting to a device: entering it asks the controller to switch to
 * ConnectDeviceFragment, while its event table maps EVENT_CONNECT_SUCCESS to popping through this
 * state and pushing TerminationState, EVENT_PAIR_FAILURE to popping through it and pushing
 * PairingFailedState, and EVENT_BACK to popping through it alone.
 */
package com.torsazo.wear.companion.setup;

import com.torsazo.wear.companion.fsm.State;
import com.torsazo.wear.companion.fsm.Transition;
import com.torsazo.wear.companion.fsm.Transitions;

@SuppressWarnings("unused")
@Transitions({
        @Transition(event = "EVENT_CONNECT_SUCCESS",
                popThrough = ConnectDeviceState.class,
                push = TerminationState.class),
        @Transition(event = "EVENT_PAIR_FAILURE",
                popThrough = ConnectDeviceState.class,
                push = PairingFailedState.class),
        @Transition(event = "EVENT_BACK", popThrough = ConnectDeviceState.class)
})
public class ConnectDeviceState extends State {
    @Override
    public void onEnter(String event, Object argObj) {
        getController().switchToFragment(ConnectDeviceFragment.class);
    }
}
