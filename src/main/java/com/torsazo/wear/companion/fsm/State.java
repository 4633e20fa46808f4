/*
 * Base class for one step of the companion state machine. StateController creates each subclass by
 * reflection, calls init, then calls onEnter. It asks onEvent whether the state consumes an event
 * before it looks up a transition, and calls onExit before it leaves. The event names are the keys
 * that transitions match on.
 */
package com.torsazo.wear.companion.fsm;

import android.content.Context;
import android.os.Parcelable;

public abstract class State {
    /**
     * Bundle key under which StateController stores the stack entry id in fragment arguments;
     * StateFragment reads it back to fetch its data.
     */
    public static final String ARG_STATE_ID = "com.torsazo.ticwear.companion.FragmentController.STATE_ID";

    /**
     * Sentinel meaning "not set" for a transition's push, popThrough and popTo; the controller
     * compares against it by identity.
     */
    public static final Class<? extends State> NO_VALUE = State.class;

    public static final String EVENT_BACK = "EVENT_BACK";

    public static final String EVENT_PAIR_SUCCESS = "EVENT_PAIR_SUCCESS";

    public static final String EVENT_PAIR_FAILURE = "EVENT_PAIR_FAILURE";

    public static final String EVENT_CONFIGURED = "EVENT_CONFIGURED";

    public static final String EVENT_RETRY = "EVENT_RETRY";

    public static final String EVENT_CONTINUE = "EVENT_CONTINUE";

    public static final String EVENT_BLUETOOTH_ON = "EVENT_BLUETOOTH_ON";

    public static final String EVENT_BLUETOOTH_OFF = "EVENT_BLUETOOTH_OFF";

    public static final String EVENT_NO_BLUETOOTH = "EVENT_NO_BLUETOOTH";

    public static final String EVENT_CONNECT_SUCCESS = "EVENT_CONNECT_SUCCESS";

    public static final String EVENT_FOUND = "EVENT_FOUND";

    private Parcelable mData;

    private StateController mController;

    private Context mAppContext;

    /**
     * This method must be called by the FSM controller
     */
    public void init(Context appContext, StateController controller, Parcelable data) {
        mAppContext = appContext;
        mController = controller;
        mData = data;
    }

    public abstract void onEnter(String lastEvent, Object args);

    public void onExit() {
    }

    /**
     * Returning true means the state handled the event itself, and no transition follows. The
     * transition goes ahead only when it returns false.
     */
    public boolean onEvent(String event, Object arg) {
        return false;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public StateController getController() {
        return mController;
    }

    /**
     * The Parcelable given when this state was pushed; a re-entry gets the new data through
     * onEnter's args instead.
     */
    public final Parcelable getData() {
        return mData;
    }

    /**
     * Recorded on the stack entry at push time; when start runs, non-restartable entries at the
     * top of the stack are dropped instead of recreated.
     */
    public boolean isRestartable() {
        return true;
    }
}
