package com.torsazo.companion.appstore.ui.view.loading.widget;

/**
 * How the loaded views come in: they slide up from distance (a fraction of their height).
 */
public class LoadingAnimation {
    final float distance;

    private LoadingAnimation(float distance) {
        this.distance = distance;
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private float distance;

        public Builder distance(float distance) {
            this.distance = distance;
            return this;
        }

        public LoadingAnimation build() {
            return new LoadingAnimation(distance);
        }
    }
}
