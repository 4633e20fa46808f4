/*
 * Callback made each time the controller enters a state.
 */
package com.torsazo.wear.companion.fsm;

public interface StateTransitionListener {
    public void onEnter(State state, String event, Object arg);
}
