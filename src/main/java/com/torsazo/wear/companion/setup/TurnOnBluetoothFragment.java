package com.torsazo.wear.companion.setup;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;
import com.torsazo.wear.companion.fsm.State;
import com.torsazo.wear.companion.fsm.StateController;
import com.torsazo.wear.companion.fsm.StateFragment;

/**
 * Asks the user to turn Bluetooth on; its button turns it on, and once the adapter is on the flow
 * moves to the scan (EVENT_BLUETOOTH_ON, fired once).
 */
public class TurnOnBluetoothFragment extends StateFragment {

    private boolean mFired;

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    == BluetoothAdapter.STATE_ON) {
                fireBluetoothOn();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_turn_on_bluetooth, container, false);
        view.findViewById(R.id.turn_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter.isEnabled() || adapter.enable() && adapter.isEnabled()) {
                    fireBluetoothOn();
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().registerReceiver(mStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Bluetooth may have been turned on elsewhere (the system settings) meanwhile.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            fireBluetoothOn();
        }
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(mStateReceiver);
        super.onStop();
    }

    private void fireBluetoothOn() {
        StateController controller = getController();
        if (!mFired && controller != null) {
            mFired = true;
            controller.fireEvent(State.EVENT_BLUETOOTH_ON);
        }
    }
}
