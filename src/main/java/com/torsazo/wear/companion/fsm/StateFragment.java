/*
 * Base for fragments that belong to a state. It reads the state id placed in its arguments by
 * StateController.switchToFragment and uses it to fetch that state's data.
 */
package com.torsazo.wear.companion.fsm;

import android.app.Activity;
import android.app.Fragment;
import android.os.Parcelable;

public abstract class StateFragment extends Fragment {

    private int mStateId;

    public StateController getController() {
        return getActivity() != null ? ((StateControllerHost) getActivity()).getController() : null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mStateId = getArguments().getInt(State.ARG_STATE_ID);
    }

    public Parcelable getData() {
        return getController().getData(mStateId);
    }
}
