package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the QQ SDK's Tencent, whose app is not on this machine: a plain stand-in that keeps
 * every share handed to it (sent()); no result comes back to the listener.
 */
public class Tencent {
    private static final List<Bundle> SENT = new ArrayList<>();
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        synchronized (SENT) {
            SENT.add(new Bundle(params));
        }
    }

    /** The shares handed to the stand-in, oldest first. */
    public static List<Bundle> sent() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }
}
