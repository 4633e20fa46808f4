package com.torsazo.wear.companion.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torsazo.companion.R;
import com.torsazo.wear.companion.fsm.State;
import com.torsazo.wear.companion.fsm.StateController;
import com.torsazo.wear.companion.fsm.StateControllerFragment;
import com.torsazo.wear.companion.fsm.StateControllerHost;
import com.torsazo.wear.companion.fsm.StateTransitionListener;
import com.torsazo.wear.companion.fsm.Transition;
import com.torsazo.wear.companion.fsm.Transitions;

import java.util.ArrayList;
import java.util.List;

import companion.misc.Logger;

/**
 * Pairs a watch by Bluetooth scan: hosts the pairing state machine, shows each state's page and
 * turns the pages' reports into events. Extras: pair_new_device (default true) and
 * pair_device_address (connect to that watch without scanning when pair_new_device is false).
 */
public class SetupActivity extends Activity implements StateControllerHost, StateCallback {

    private static final String TAG = "SetupActivity";
    private static final String TAG_CONTROLLER = "state_controller";
    public static final String EXTRA_PAIR_NEW_DEVICE = "pair_new_device";
    public static final String EXTRA_PAIR_DEVICE_ADDRESS = "pair_device_address";
    public static final String EXTRA_PAIR_DEVICE_DATA = "pair_device_data";

    private StateController mController;
    private BluetoothDevice mPairDevice;
    private CharSequence mDefaultTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        mDefaultTitle = getTitle();
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag(TAG_CONTROLLER) == null) {
            fm.beginTransaction().add(new StateControllerFragment(), TAG_CONTROLLER).commit();
        }
    }

    @Override
    public StateController getController() {
        return mController;
    }

    @Override
    public Class<? extends State> getStartState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return NoBluetoothState.class;
        }
        if (!adapter.isEnabled()) {
            return TurnOnBluetoothState.class;
        }
        if (!getIntent().getBooleanExtra(EXTRA_PAIR_NEW_DEVICE, true)
                && !TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_PAIR_DEVICE_ADDRESS))) {
            return ConnectDeviceState.class;
        }
        return ScanDeviceState.class;
    }

    @Override
    public void attachFsmController(StateController stateController) {
        mController = stateController;
    }

    @Override
    public List<StateTransitionListener> getTransitionListeners() {
        List<StateTransitionListener> listeners = new ArrayList<StateTransitionListener>();
        listeners.add(new StateTransitionListener() {
            @Override
            public void onEnter(State state, String event, Object arg) {
                Logger.log(TAG, "enter " + state.getClass().getSimpleName() + " on " + event);
                // Only the connecting page shows the device's name as the title.
                if (!(state instanceof ConnectDeviceState)) {
                    setTitle(mDefaultTitle);
                }
            }
        });
        return listeners;
    }

    @Override
    public void switchToFragment(Class<? extends Fragment> fragment, Bundle params, boolean useFade) {
        if (mPairDevice != null) {
            params.putParcelable(EXTRA_PAIR_DEVICE_DATA, mPairDevice);
        } else {
            params.putString(EXTRA_PAIR_DEVICE_ADDRESS,
                    getIntent().getStringExtra(EXTRA_PAIR_DEVICE_ADDRESS));
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (useFade) {
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        }
        ft.replace(R.id.content, Fragment.instantiate(this, fragment.getName(), params))
                .commitAllowingStateLoss();
    }

    @Override
    public void pairDevice(BluetoothDevice device) {
        mPairDevice = device;
        fire(State.EVENT_FOUND, device);
    }

    @Override
    public void btDisable() {
        fire(State.EVENT_BLUETOOTH_OFF, null);
    }

    @Override
    public void setDeviceName(String name) {
        setTitle(name);
    }

    @Override
    public void pairSuccess() {
        setResult(RESULT_OK);
        fire(State.EVENT_CONNECT_SUCCESS, null);
    }

    @Override
    public void pairFail(BluetoothDevice device) {
        fire(State.EVENT_PAIR_FAILURE, device);
    }

    @Override
    public void onBackPressed() {
        fire(State.EVENT_BACK, null);
    }

    /**
     * Reports come from the bond receiver, the data-layer poll thread and node callbacks: each is
     * handed to the controller on the main thread, and only when the current state has a
     * transition for it (a second success report after the first must not break the flow).
     */
    private void fire(final String event, final Parcelable data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mController == null || mController.getCurrentState() == null
                        || !handles(mController.getCurrentState(), event)) {
                    Logger.log(TAG, "Drop the event " + event);
                    return;
                }
                mController.fireEvent(event, data);
            }
        });
    }

    private static boolean handles(State state, String event) {
        Transitions transitions = state.getClass().getAnnotation(Transitions.class);
        if (transitions != null) {
            for (Transition t : transitions.value()) {
                if (event.equals(t.event())) {
                    return true;
                }
            }
        }
        return false;
    }
}
