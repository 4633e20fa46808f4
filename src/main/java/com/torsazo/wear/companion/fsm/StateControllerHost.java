/*
 * Implemented by the activity that hosts a StateController: it provides the start state and
 * listeners, receives the controller, swaps fragments, and finishes when asked.
 */
package com.torsazo.wear.companion.fsm;

import android.app.Fragment;
import android.os.Bundle;

import java.util.List;

public interface StateControllerHost {

    public StateController getController();

    public Class<? extends State> getStartState();

    public void attachFsmController(StateController stateController);

    public List<StateTransitionListener> getTransitionListeners();

    public void switchToFragment(Class<? extends Fragment> fragment, Bundle params, boolean useFade);

    public void finish();
}
