/*
 * Hosts one SportView built by a supplied factory, and adds or tears it down as incoming
 * SportState values switch between active and inactive. init must run before updateState can do
 * anything, because updateState returns early while the factory or the bind listener is null. When
 * an active state finds the view in state 0, the overlay renderer draws the state's segments on
 * the controller and the optional overlay listener is told. Otherwise a ReadyCallback is queued on
 * the view.
 */
package com.torsazo.companion.health.sport.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import mms.ControllerListener;
import mms.ImageInsertedListener;
import mms.OverlayRenderer;
import mms.OverlayUpdatedListener;
import mms.PostLayoutRunnable;
import mms.ReadyCallback;
import mms.SportActionCallback;
import mms.SportBindListener;
import mms.SportCallback;
import mms.SportController;
import mms.SportState;
import mms.SportView;
import mms.SportViewFactory;
import mms.TrackerCallback;

public class LargeSportContainer extends FrameLayout {

    public SportView sportView;
    public SportController controller;
    public SportBindListener bindListener;
    public ImageInsertedListener imageListener;
    OverlayUpdatedListener overlayListener;

    SportState sportState;
    SportViewFactory viewFactory;
    OverlayRenderer overlayRenderer;

    // Entry points for the callback classes, which cannot reach the private methods.
    public static void registerListener(LargeSportContainer container) {
        container.registerListener();
    }

    public static void refreshOverlayState(LargeSportContainer container) {
        container.refreshOverlayState();
    }

    public LargeSportContainer(Context context) {
        super(context);
    }

    public LargeSportContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LargeSportContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The view is created right away, so it exists before the first updateState. createSportView
     * reads viewFactory, so the factory must be set here.
     */
    public void init(@NonNull OverlayRenderer overlayRenderer, @NonNull SportViewFactory viewFactory,
                     @NonNull SportBindListener bindListener) {
        this.overlayRenderer = overlayRenderer;
        this.viewFactory = viewFactory;
        this.bindListener = bindListener;
        createSportView();
    }

    @Override
    protected void onDetachedFromWindow() {
        destroySportView();

        super.onDetachedFromWindow();
    }

    private void registerListener() {
        controller.addCallback(new TrackerCallback(this));
    }

    /**
     * Indoor states are drawn without a map. The listener is called only after render, so it sees
     * the updated controller.
     */
    private void refreshOverlayState() {
        boolean hasMap = !sportState.isIndoor();
        overlayRenderer.render(controller, sportState.segments, hasMap);
        if (overlayListener != null) overlayListener.onOverlayUpdated(controller);
    }

    public void setOnMapOverlayUpdatedListener(OverlayUpdatedListener listener) {
        overlayListener = listener;
    }

    public void setOnImageInsertedListener(ImageInsertedListener listener) {
        imageListener = listener;
    }

    public void updateState(SportState state) {
        // The state is stored even before init, so a later refreshOverlayState uses the latest
        // value.
        sportState = state;
        if (viewFactory == null || bindListener == null) return;

        boolean ready = state.isActive();
        boolean hasView = hasSportView();
        // Only transitions change the view. Active with no view creates one. Inactive with a view
        // destroys it and posts a layout step with the state. Active with a view already present
        // only rechecks readiness.
        boolean create = ready && !hasView;
        boolean destroy = !ready && hasView;

        if (create) {
            // Clears any other children before the new view is added.
            removeAllViews();
            createSportView();
        } else if (destroy) {
            destroySportView();
            removeAllViews();
            postLayout(state);
        }

        if (ready) checkSportReady();
    }

    public boolean hasSportView() {
        return sportView != null;
    }

    public void setSportCallback(SportCallback sportCallback) {
        // Does nothing while no view exists, so call it after init or after an active updateState.
        if (sportView != null) sportView.addReadyCallback(new SportActionCallback(this, sportCallback));
    }

    private void postLayout(SportState state) {
        post(new PostLayoutRunnable(this, this, state));
    }

    private void createSportView() {
        // This guard stops a second call from adding a duplicate child.
        if (sportView != null) return;

        sportView = viewFactory.createSportView(this);
        sportView.resume();
        addView(sportView.getView());
        sportView.setState(4);
    }

    private void destroySportView() {
        if (sportView == null) return;

        // A synthetic ACTION_CANCEL ends any gesture in progress before the view is paused and
        // destroyed.
        long now = SystemClock.uptimeMillis();
        MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        sportView.dispatchTouchEvent(cancelEvent);

        // The controller's listener is cleared first, so it is not left on a view that is being
        // torn down.
        if (controller != null) controller.setListener((ControllerListener) null);

        sportView.pause();
        sportView.destroy();
        removeView(sportView.getView());
        // Setting the field to null makes hasSportView report false and lets createSportView build
        // a new view.
        sportView = null;
    }

    private void checkSportReady() {
        if (sportView == null) return;

        // When getState returns 0 the overlay is drawn now. Any other state defers the drawing
        // through a ReadyCallback added to the view.
        if (sportView.getState() == 0) {
            refreshOverlayState();
        } else {
            sportView.addReadyCallback(new ReadyCallback(this));
        }
    }
}
