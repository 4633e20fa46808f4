package com.torsazo.wear.companion.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;
import com.torsazo.wear.companion.fsm.State;
import com.torsazo.wear.companion.fsm.StateFragment;

/**
 * Tells that bonding with the watch failed; retry connects to the same device again.
 */
public class PairingFailedFragment extends StateFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pairing_failed, container, false);
        view.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getController() != null) {
                    getController().fireEvent(State.EVENT_RETRY);
                }
            }
        });
        return view;
    }
}
