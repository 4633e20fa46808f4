/*
 * Creates the StateController for its host activity, keeps it across activity recreation with
 * setRetainInstance, and relinks each new host to it. The activity must implement
 * StateControllerHost. start is called only while no state is current, so a retained controller is
 * not started twice.
 */
package com.torsazo.wear.companion.fsm;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

public class StateControllerFragment extends Fragment {

    private StateController mController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        StateControllerHost controllerHost = (StateControllerHost) activity;
        setRetainInstance(true);
        mController = new StateController(activity, controllerHost.getStartState(),
                controllerHost.getTransitionListeners(), savedInstanceState);
        controllerHost.attachFsmController(mController);
        mController.attachActivity(controllerHost);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mController.getCurrentState() == null) {
            mController.start();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On the first attach, onCreate has not run yet and the controller is null; on later
        // attaches after recreation, the new activity is wired to the retained controller.
        if (mController != null) {
            mController.attachActivity((StateControllerHost) activity);
            ((StateControllerHost) activity).attachFsmController(mController);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
