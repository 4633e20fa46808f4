/*
 * End state of the setup flow: entering it calls the controller's exit() instead of switching to a
 * fragment, and EVENT_BACK pops through it.
 */
package com.torsazo.wear.companion.setup;

import com.torsazo.wear.companion.fsm.State;
import com.torsazo.wear.companion.fsm.Transition;
import com.torsazo.wear.companion.fsm.Transitions;

@SuppressWarnings("unused")
@Transitions({
        @Transition(event = "EVENT_BACK", popThrough = TerminationState.class)
})
public class TerminationState extends State {
    @Override
    public void onEnter(String event, Object argObj) {
        getController().exit();
    }
}
