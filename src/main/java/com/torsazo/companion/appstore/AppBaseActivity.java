/*
 * Base activity for the app store pages. onCreate sets the layout from getLayoutId, takes the
 * shared AppMainController from the application, builds an ActivityListener and hands the launch
 * intent to onIntentReceived; onNewIntent passes later intents to the same hook. While the
 * activity is resumed, the listener is registered with the controller and the controller is
 * resumed, and onPause undoes both.
 */
package com.torsazo.companion.appstore;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.appstore.controllers.AppMainController;
import com.torsazo.companion.base.BaseFragmentActivity;

/**
 * Appstore 页面的基类.
 * 通过{@link #getController()}和{@link #getListener()}可以获取Appstore框架的控制器和事件接口.
 */
public class AppBaseActivity extends BaseFragmentActivity {
    private AppMainController controller;
    private ActivityIntentHandler listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        controller = CompanionApplication.getInstance().getAppMainController();
        listener = new ActivityListener(this);
        // Runs last so that overrides can already use getController and getListener.
        onIntentReceived(getIntent(), getListener());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onIntentReceived(intent, getListener());
    }

    /**
     * 接收到 Intent.
     */
    protected void onIntentReceived(Intent intent, ActivityIntentHandler listener) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration comes before resume so the listener is in place when the controller
        // resumes.
        controller.registerListener(listener);
        controller.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause stops controller callbacks from reaching a paused
        // activity.
        controller.unregisterListener(listener);
        controller.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, getListener returns null.
        listener = null;
    }

    /**
     * 获取Appstore框架的控制器.
     */
    protected final AppMainController getController() {
        return controller;
    }

    /**
     * 默认的layout.
     */
    protected int getLayoutId() {
        return R.layout.activity_base;
    }

    public ActivityIntentHandler getListener() {
        return listener;
    }
}
