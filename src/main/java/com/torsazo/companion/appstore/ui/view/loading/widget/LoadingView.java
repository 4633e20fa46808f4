package com.torsazo.companion.appstore.ui.view.loading.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A progress over the views being loaded: startLoading hides them and asks the listener to load,
 * setLoadingComplete shows them again.
 */
public class LoadingView extends FrameLayout {
    /** Asked to load when the view starts loading. */
    public interface OnLoadListener {
        void onLoad();
    }

    private View[] targets = new View[0];
    private OnLoadListener listener;
    private LoadingAnimation animation;

    public LoadingView(Context context) {
        super(context);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    void bind(View[] targets, OnLoadListener listener, LoadingAnimation animation) {
        this.targets = targets;
        this.listener = listener;
        this.animation = animation;
    }

    public void startLoading() {
        setVisibility(VISIBLE);
        for (View target : targets) {
            target.setVisibility(INVISIBLE);
        }
        if (listener != null) {
            listener.onLoad();
        }
    }

    public void setLoadingComplete() {
        setVisibility(GONE);
        for (View target : targets) {
            target.setVisibility(VISIBLE);
            target.setTranslationY(animation.distance * target.getHeight());
            target.animate().translationY(0);
        }
    }
}
