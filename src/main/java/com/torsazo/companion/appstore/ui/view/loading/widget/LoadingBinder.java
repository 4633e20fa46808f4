package com.torsazo.companion.appstore.ui.view.loading.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Puts a LoadingView over a container's views (the targets) and starts it; a tap on a target that
 * is no list (the empty or error text) loads again.
 */
public class LoadingBinder {
    private ViewGroup root;
    private View[] targets = new View[0];
    private LoadingView.OnLoadListener listener;
    private LoadingAnimation animation = LoadingAnimation.create().build();

    private LoadingBinder() {
    }

    public static LoadingBinder with(Activity activity) {
        return new LoadingBinder();
    }

    public LoadingBinder attachTo(ViewGroup root) {
        this.root = root;
        return this;
    }

    public LoadingBinder targets(View... targets) {
        this.targets = targets;
        return this;
    }

    public LoadingBinder listener(LoadingView.OnLoadListener listener) {
        this.listener = listener;
        return this;
    }

    public LoadingBinder options(LoadingAnimation animation) {
        this.animation = animation;
        return this;
    }

    public void setup(final LoadingView view) {
        view.bind(targets, listener, animation);
        root.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        for (View target : targets) {
            if (!(target instanceof AdapterView)) {
                target.setOnClickListener(v -> view.startLoading());
            }
        }
        view.startLoading();
    }
}
