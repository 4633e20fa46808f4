/*
 * A row of start, pause, resume, stop and finish buttons tied to the sport SDK, whose lifecycle
 * follows window attachment. Each constructor initialises the SDK. Attaching subscribes the list
 * subscriber to the shared data manager, refreshes it and starts the lifecycle. Detaching stops
 * the lifecycle and then unsubscribes. Button states are set from started and paused flags through
 * a posted runnable.
 */
package com.torsazo.companion.health.sport.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Collection;

import mms.ButtonStateRunnable;
import mms.FinishClickListener;
import mms.PauseClickListener;
import mms.ResumeClickListener;
import mms.SportDataItem;
import mms.SportDataManager;
import mms.SportItemSubscriber;
import mms.SportLifecycle;
import mms.SportListSubscriber;
import mms.StartClickListener;
import mms.StopClickListener;
import mms.Subscriber;

public class MockSportControlView extends LinearLayout {

    public Button startButton;
    public Button pauseButton;
    public Button resumeButton;
    public Button stopButton;
    public Button finishButton;
    /**
     * Both subscribers are created per instance and kept in fields, so the object subscribed on
     * attach is the same one unsubscribed on detach.
     */
    private Subscriber<Collection<SportDataItem>> listSubscriber = new SportListSubscriber(this);
    private Subscriber<SportDataItem> itemSubscriber = new SportItemSubscriber(this);

    // Entry points for the listener classes, which cannot reach the private members.
    public static Subscriber getItemSubscriber(MockSportControlView view) {
        return view.itemSubscriber;
    }

    public static void updateButtons(MockSportControlView view, boolean started, boolean paused) {
        view.updateButtons(started, paused);
    }

    public MockSportControlView(Context context) {
        super(context);
        // Every constructor runs this, so SportLifecycle.init is called once for each instance
        // created.
        initSportSdk();
    }

    public MockSportControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSportSdk();
    }

    public MockSportControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSportSdk();
    }

    private void initSportSdk() {
        SportLifecycle.init(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The subscribe call comes before refresh, so the subscriber is registered before the
        // refresh is requested.
        SportDataManager.getInstance().subscribe(listSubscriber);
        SportDataManager.getInstance().refresh();

        SportLifecycle.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops in the reverse order of attach: the lifecycle first, then the data subscription.
        SportLifecycle.stop();

        SportDataManager.getInstance().unsubscribe(listSubscriber);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        startButton = (Button) findViewById(2131624675);
        pauseButton = (Button) findViewById(2131624676);
        resumeButton = (Button) findViewById(2131624677);
        stopButton = (Button) findViewById(2131624678);
        finishButton = (Button) findViewById(2131624679);

        // Starts in the not-started, not-paused state before any data arrives.
        updateButtons(false, false);

        startButton.setOnClickListener(new StartClickListener(this));
        pauseButton.setOnClickListener(new PauseClickListener(this));
        resumeButton.setOnClickListener(new ResumeClickListener(this));
        stopButton.setOnClickListener(new StopClickListener(this));
        finishButton.setOnClickListener(new FinishClickListener(this));
    }

    /**
     * Posting moves the change onto the view's UI-thread queue, so the buttons update after any
     * work already queued there.
     */
    private void updateButtons(boolean started, boolean paused) {
        post(new ButtonStateRunnable(this, started, paused));
    }
}
