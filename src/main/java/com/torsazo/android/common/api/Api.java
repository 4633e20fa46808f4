package com.torsazo.android.common.api;

import android.content.Context;
import android.os.Looper;

/**
 * One API a TorsazoApiClient can connect: its Builder makes the Connection to the service behind it.
 */
public final class Api {
    private final Builder<?> builder;
    private final Key<?> key;

    public <C extends Connection> Api(Builder<C> builder, Key<C> key) {
        this.builder = builder;
        this.key = key;
    }

    public Builder<?> getBuilder() {
        return builder;
    }

    @Override
    public String toString() {
        return "Api{" + key + "}";
    }

    /**
     * Names the connection type of an Api.
     */
    public static final class Key<C extends Connection> {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public abstract static class Builder<C extends Connection> {
        /**
         * A client connects its APIs in order of priority, highest first.
         */
        public abstract int getPriority();

        /**
         * Makes the connection. It reports on the given callbacks: onConnected once it is up,
         * onConnectionFailed if it cannot come up, onConnectionSuspended if it is lost.
         */
        public abstract C build(Context context, Looper looper,
                TorsazoApiClient.ConnectionCallbacks callbacks,
                TorsazoApiClient.OnConnectionFailedListener failedListener);
    }

    public interface Connection {
        void connect();

        void disconnect();

        boolean isConnected();
    }
}
