/*
 * Runs a stack-based state machine for the companion flow. Each transition is read from the
 * @Transitions annotation on the current state's class and may pop entries, push a new state, or
 * re-enter the state that is left on top. The stack of StackEntry records is the shared state: its
 * top always describes mCurrentState, and each entry's id lets fragments fetch that state's data.
 * The host activity is reached through runOnActivity, and start must run before any fireEvent.
 */
package com.torsazo.wear.companion.fsm;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torsazo.companion.GuideActivity;
import com.torsazo.companion.HandChooseActivity;
import com.torsazo.companion.util.CompanionUtil;
import companion.misc.Logger;
import com.torsazo.watch.common.CommonConstants;

import java.util.List;
import java.util.Stack;

public class StateController {

    private static final String TAG = "StateController";

    /**
     * Each pushed entry takes the next id: the first gets -1024000, the next -1023999, and so on,
     * so the ids on the stack are distinct within one controller.
     */
    private int mIdAutoGen = -1024000;

    StateControllerHost mActivity;
    Context mAppContext;

    private final Class<? extends State> mStartState;
    private List<StateTransitionListener> mTransitionListeners;

    /**
     * Once true, fireEvent drops every event; it is set by exit and when a pop empties the stack.
     */
    boolean mDone = false;

    private State mCurrentState;

    /**
     * The top entry always belongs to mCurrentState; entries below it are states that can be
     * re-entered after a pop.
     */
    final Stack<StackEntry> mStateStack;

    interface RunOnActivityTask {
        public void run(StateControllerHost activity);
    }
    
    public StateController(Context context, Class<? extends State> startState,
            List<StateTransitionListener> listeners, Bundle savedInstanceState) {
        mAppContext = context.getApplicationContext();
        mStartState = startState;
        mTransitionListeners = listeners;

        mStateStack = new Stack<StackEntry>();
    }

    /**
     * The fragment is tagged with the id of the top stack entry, so the stack must not be empty or
     * peek throws. The id is written into the caller's Bundle even when fragment is null.
     */
    public void switchToFragment(final Class<? extends Fragment> fragment, final Bundle args,
            final boolean useCrossFade) {
        final Bundle newArgs = args != null ? args : new Bundle();
        newArgs.putInt(State.ARG_STATE_ID, mStateStack.peek().mStateId);
        if (fragment != null) {
            runOnActivity(new RunOnActivityTask() {
                @Override
                public void run(StateControllerHost activity) {
                    activity.switchToFragment(fragment, newArgs, useCrossFade);
                }
            });
        }
    }

    public void switchToFragment(Class<? extends Fragment> fragment) {
        switchToFragment(fragment, null, false);
    }

    /**
     * Does nothing while no host is attached, so a task issued before attachActivity is lost.
     */
    public void runOnActivity(RunOnActivityTask task) {
        if (mActivity != null) {
            task.run(mActivity);
        }
    }

    public void attachActivity(StateControllerHost activity) {
        mActivity = activity;
    }

    public State getCurrentState() {
        return mCurrentState;
    }

    /**
     * Non-restartable entries are removed from the top down until a restartable one is found. For
     * example, a stack of A (restartable) under B (not restartable) loses B, and A is recreated
     * from its entry without a new push. An empty stack pushes the start state.
     */
    public void start() {
        if (mCurrentState != null) {
            throwRuntimeException("can not call start again");
        }

        int len = mStateStack.size();
        while (len > 0 && !mStateStack.get(len - 1).mIsRestartable) {
            mStateStack.remove(len - 1);
            len--;
        }
        if (len == 0) {
            createAndPushState(mStartState, null);
        } else {
            createAndEnterState(mStateStack.peek());
        }
    }

    /**
     * When pairing is in progress, the final screen depends on the pairing token, so the choice
     * runs on a background thread. That thread polls for the token every 150 ms for up to 1500 ms,
     * which is ten polls; an interrupt skips the time increment and keeps waiting. The host must
     * be an Activity for the cast below.
     */
    public void exit() {
        if (CompanionUtil.isPairing(mAppContext)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean flag = false;
                    long timeout = 1500L;
                    long waitedtime = 0L;
                    String internalPairingToken = CompanionUtil.getInternalPairingToken(mAppContext);
                    while (TextUtils.isEmpty(internalPairingToken) && waitedtime < timeout) {
                        try {
                            Thread.sleep(150L);
                            waitedtime += 150L;
                        } catch (InterruptedException e) {
                            // ignore
                        }
                        internalPairingToken = CompanionUtil.getInternalPairingToken(mAppContext);
                    }
                    // A null token, or one without the prefix, leads to GuideActivity in a fresh
                    // task; a token with the prefix opens HandChooseActivity.
                    flag = internalPairingToken == null ? false : internalPairingToken
                            .startsWith(CommonConstants.TOKEN_PREFIX);

                    Activity currentactivity = (Activity) mActivity;
                    if (flag) {
                        currentactivity.startActivity(new Intent(currentactivity,
                                HandChooseActivity.class));
                    } else {
                        Intent intent = new Intent(currentactivity, GuideActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        currentactivity.startActivity(intent);
                    }
                    // Until this runs on the main thread, fireEvent still processes events.
                    currentactivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDone = true;
                            mStateStack.clear();
                            mActivity.finish();
                        }
                    });
                }
            }).start();
        } else {
            mDone = true;
            mStateStack.clear();
            mActivity.finish();
        }
    }

    public void fireEvent(String event) {
        fireEvent(event, null);
    }

    /**
     * Processing follows a fixed order. The current state may consume the event. Otherwise onExit
     * runs, and only then is the transition looked up, so a missing transition throws after the
     * state has already exited. The transition is checked, the pop phase runs, and then either the
     * top state is re-entered or the push state is created. For example, with stack A, B, C and
     * popTo A, the controller pops C and B and keeps A; with popThrough A it also pops A.
     */
    public void fireEvent(String event, Parcelable data) {
        if (mDone) {
            Logger.log(TAG, "Drop the event: " + event + ". Since the controller is done.");
            return;
        }

        if (mCurrentState == null) {
            throw new IllegalArgumentException("Current state is null, not initialized.");
        }

        // A state that returns true has handled the event itself.
        if (mCurrentState.onEvent(event, data)) {
            return;
        }

        mCurrentState.onExit();

        Transition transition = getTransition(mCurrentState, event);
        if (transition == null) {
            throwRuntimeException("Event '" + event + "' can not found the transition on "
                    + mCurrentState.getClass());
        }

        Class<? extends State> push = transition.push();
        Class<? extends State> popThrough = transition.popThrough();
        Class<? extends State> popTo = transition.popTo();

        boolean needPop = true;
        // A transition must set at least one of popTo, popThrough or push; otherwise it is
        // rejected here.
        if (popThrough == State.NO_VALUE && popTo == State.NO_VALUE) {
            needPop = false;
        }

        if (!needPop && push == State.NO_VALUE) {
            throwRuntimeException("Can not handle the transition for " + event + " on " + mStateStack.peek().mClazz.getName());
        }

        // popTo cannot name the state currently on top, because that would pop nothing.
        if (popTo != State.NO_VALUE && popTo.equals(mStateStack.peek().mClazz)) {
            throwRuntimeException("Can not handle the transition for " + event + " on "
                    + mStateStack.peek().mClazz.getName() + " for itself");
        }

        if (needPop) {
            boolean foundStateToPop = false;
            // Entries are popped from the top until one matches popTo or popThrough. A popTo match
            // stays on the stack, while a popThrough match is removed as well.
            while (!mStateStack.isEmpty() && !foundStateToPop) {
                StackEntry entry = mStateStack.peek();
                if (entry.mClazz.equals(popTo) || entry.mClazz.equals(popThrough)) {
                    if (entry.mClazz.equals(popThrough)) {
                        mStateStack.pop();
                    }
                    foundStateToPop = true;
                } else {
                    mStateStack.pop();
                }
            }
            if (!foundStateToPop) {
                throwRuntimeException("Can not find state " + (popThrough != State.NO_VALUE ? popThrough : popTo));
            }
        }

        // With no push, the surviving top is recreated and given its recorded last event and the
        // new data. If nothing survived, the controller is marked done and the host is finished.
        if (push == State.NO_VALUE) {
            if (!mStateStack.isEmpty()) {
                createAndReEnterState(mStateStack.peek(), data);
            } else {
                mDone = true;
                runOnActivity(new RunOnActivityTask() {
                    @Override
                    public void run(StateControllerHost activity) {
                        activity.finish();
                    }
                });
            }
        } else {
            int index = -1;
            // Each class may appear on the stack at most once, anywhere in it, not just on top.
            for (int i = 0; i < mStateStack.size(); i++) {
                if (mStateStack.get(i).mClazz.equals(push)) {
                    index = i;
                }
            }
            if (index >= 0) {
                throwRuntimeException("Already contains the state at index " + index + ": " + push);
            }

            // A pure push records the triggering event on the state being covered, so
            // createAndReEnterState can report it when that state is returned to.
            if (!needPop) {
                mStateStack.peek().mLastEvent = event;
            }

            createAndPushState(push, data);
        }

    }

    /**
     * Creates the state first so that its restartable flag can be stored in the new entry, then
     * enters it with no event and no args.
     */
    private void createAndPushState(Class<? extends State> clazz, Parcelable data) {
        mCurrentState = createState(clazz, data);
        mStateStack.push(new StackEntry(clazz, data, mCurrentState.isRestartable(), mIdAutoGen++));
        performOnEnter(null, null);
    }

    /**
     * Recreates the state from an existing entry without pushing a new one; it is used by start.
     */
    private void createAndEnterState(StackEntry stackEntry) {
        mCurrentState = createState(stackEntry.mClazz, stackEntry.mData);
        performOnEnter(null, null);
    }

    /**
     * The new state's own data stays the entry's original data; the fresh data reaches it only as
     * onEnter args.
     */
    private void createAndReEnterState(StackEntry stackEntry, Parcelable data) {
        mCurrentState = createState(stackEntry.mClazz, stackEntry.mData);
        performOnEnter(stackEntry.mLastEvent, data);
    }

    /**
     * The state's onEnter runs before the listeners, which are then called in list order with null
     * entries skipped; the listener list itself must not be null.
     */
    private void performOnEnter(String ev, Object params) {
        dumpStack();
        mCurrentState.onEnter(ev, params);
        for (StateTransitionListener listener : mTransitionListeners) {
            if (listener != null) {
                listener.onEnter(mCurrentState, ev, params);
            }
        }
    }
    
    private State createState(Class<? extends State> clazz, Parcelable data) {
        State state;
        try {
            state = clazz.newInstance();
        } catch (IllegalAccessException e) {
            Logger.log(TAG, "mCurrentStateClass=" + mCurrentState);
            dumpStack();
            throw new RuntimeException("Can not instantiate state class: " + clazz, e);
        } catch (InstantiationException e) {
            Logger.log(TAG, "mCurrentStateClass=" + mCurrentState);
            dumpStack();
            throw new RuntimeException("Can not to instantiate state class: " + clazz, e);
        }
        Transitions transitions = clazz.getAnnotation(Transitions.class);
        if (transitions == null) {
            throwRuntimeException("Must define @Transitions annotation on " + state.getClass());
        }
        state.init(mAppContext, this, data);
        return state;
    }

    /**
     * When several transitions share an event, the last one in the array wins; no match gives
     * null. A null event throws.
     */
    private Transition getTransition(State state, String event) {
        Transition result = null;
        Transitions transitions = state.getClass().getAnnotation(Transitions.class);
        Transition[] transitionArr = transitions.value();
        for (Transition t : transitionArr) {
            if (event.equals(t.event())) {
                result = t;
            }
        }
        return result;
    }

    /**
     * The whole stack is searched, not just the top. An id that is no longer on the stack, for
     * example the id of a popped state, makes the host finish and returns null.
     */
    public Parcelable getData(int stateId) {
        for (StackEntry entry : mStateStack) {
            if (entry.mStateId == stateId) {
                return entry.mData;
            }
        }
        runOnActivity(new RunOnActivityTask() {
            @Override
            public void run(StateControllerHost activity) {
                activity.finish();
            }
        });
        return null;
    }

    /**
     * Parcelable record of one stack entry. writeToParcel and the Parcel constructor must keep the
     * same field order: class name, data, restartable flag as an int, last event, then id.
     */
    static final class StackEntry implements Parcelable {
        final Class<? extends State> mClazz;
        final Parcelable mData;
        final boolean mIsRestartable;
        /**
         * Not final, because fireEvent sets it after the entry has been pushed.
         */
        String mLastEvent;
        final int mStateId;

        @SuppressWarnings("unchecked")
        StackEntry(Parcel p) {
            try {
                // A class name that no longer resolves is turned into a RuntimeException.
                mClazz = (Class<? extends State>) Class.forName(p.readString());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            mData = p.readParcelable(StackEntry.class.getClassLoader());
            mIsRestartable = p.readInt() != 0;
            mLastEvent = p.readString();
            mStateId = p.readInt();
        }

        StackEntry(Class<? extends State> clazz, Parcelable data, boolean isRestartable,
                int stateId) {
            mClazz = clazz;
            mData = data;
            mIsRestartable = isRestartable;
            mStateId = stateId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mClazz.getName());
            dest.writeParcelable(mData, flags);
            dest.writeInt(mIsRestartable ? 1 : 0);
            dest.writeString(mLastEvent);
            dest.writeInt(mStateId);
        }

        public static final Creator<?> CREATOR = new Creator<StackEntry>() {
            @Override
            public StackEntry createFromParcel(Parcel in) {
                return new StackEntry(in);
            }

            @Override
            public StackEntry[] newArray(int size) {
                return new StackEntry[size];
            }
        };
    }

    /**
     * Always throws, after logging the current state and the stack.
     */
    public void throwRuntimeException(String msg, Exception e) {
        Logger.log(TAG, "mCurrentStateClass=" + mCurrentState);
        dumpStack();
        throw new RuntimeException(msg, e);
    }

    public void throwRuntimeException(String msg) {
        Logger.log(TAG, "mCurrentStateClass=" + mCurrentState);
        dumpStack();
        throw new RuntimeException(msg);
    }

    /**
     * Lists entries from top to bottom, so the first line after the size is the current state.
     */
    public void dumpStack() {
        int len = mStateStack.size();
        Logger.log(TAG, "State trace (size=" + len + ")");
        for (int i = len - 1; i >= 0; i--) {
            Logger.log(TAG, "    : " + mStateStack.get(i).mClazz.getName());
        }
    }
}
