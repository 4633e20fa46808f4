package com.torsazo.companion.appstore.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torsazo.companion.appstore.controllers.AppFilterState;
import com.torsazo.companion.appstore.entity.AppInfo;

/**
 * An app's install control: "安装", the download's progress (text and a filled bar), "已安装".
 * install() hands the app to the callback's install action.
 */
public class NetAppButton extends TextView {
    private final Paint progressPaint = new Paint();
    private AppFilterState callBack;
    private AppInfo app;
    private float shownProgress;
    private ValueAnimator animator;

    public NetAppButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(Color.argb(0x60, 0xFF, 0x98, 0x00));
    }

    public void setUiCallBack(AppFilterState callBack) {
        this.callBack = callBack;
    }

    public void setUpAppStatus(AppInfo app) {
        this.app = app;
        if (animator != null) {
            animator.cancel();
        }
        if (app.status == AppInfo.STATUS_DOWNLOADING) {
            setShownProgress(app.progress / 100f);
        } else {
            shownProgress = 0;
            setText(app.status == AppInfo.STATUS_INSTALLED ? "已安装" : "安装");
            invalidate();
        }
    }

    /** Moves the shown progress (0-1) to progress over duration ms. */
    public void animateProgress(float progress, long duration) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(shownProgress, progress);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> setShownProgress((Float) animation.getAnimatedValue()));
        animator.start();
    }

    private void setShownProgress(float progress) {
        shownProgress = progress;
        setText(Math.round(progress * 100) + "%");
        invalidate();
    }

    /** The install action for the app shown; an app under way or installed is left alone. */
    public void install() {
        if (callBack != null && app != null && app.status == AppInfo.STATUS_NONE) {
            callBack.install(app);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shownProgress > 0) {
            canvas.drawRect(0, 0, getWidth() * shownProgress, getHeight(), progressPaint);
        }
        super.onDraw(canvas);
    }
}
