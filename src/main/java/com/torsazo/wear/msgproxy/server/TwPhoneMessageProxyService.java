package com.torsazo.wear.msgproxy.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.torsazo.wear.msgproxy.MessageProxyDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * The message proxy's server side. onAppStart readies the proxy of the app's process; clients that
 * are not standalone bind this service and register their paths by Messenger (MSG_REGISTER with
 * KEY_PATH, KEY_FLAG and a replyTo), and get the watch's messages on them as MSG_MESSAGE
 * (KEY_NODE_ID, KEY_PATH, KEY_DATA). A client whose Messenger is dead is forgotten.
 */
public class TwPhoneMessageProxyService extends Service {
    public static final int MSG_REGISTER = 1;
    public static final int MSG_MESSAGE = 2;
    public static final String KEY_PATH = "path";
    public static final String KEY_FLAG = "flag";
    public static final String KEY_NODE_ID = "node_id";
    public static final String KEY_DATA = "data";

    private static volatile Context sAppContext;

    private final Map<IBinder, MessageProxyDispatcher.Target> mClients = new HashMap<>();

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REGISTER && msg.replyTo != null) {
                Bundle bundle = msg.getData();
                MessageProxyDispatcher.getInstance(TwPhoneMessageProxyService.this).register(
                        clientOf(msg.replyTo), bundle.getString(KEY_PATH), bundle.getInt(KEY_FLAG));
            }
        }
    });

    /** Called once by the application at its start. */
    public static void onAppStart(Context context) {
        sAppContext = context.getApplicationContext();
        MessageProxyDispatcher.getInstance(sAppContext);
    }

    /** The application context onAppStart was given; null before. */
    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private MessageProxyDispatcher.Target clientOf(final Messenger client) {
        synchronized (mClients) {
            MessageProxyDispatcher.Target target = mClients.get(client.getBinder());
            if (target == null) {
                target = new MessageProxyDispatcher.Target() {
                    @Override
                    public boolean deliver(String nodeId, String path, byte[] data) {
                        Message msg = Message.obtain(null, MSG_MESSAGE);
                        msg.getData().putString(KEY_NODE_ID, nodeId);
                        msg.getData().putString(KEY_PATH, path);
                        msg.getData().putByteArray(KEY_DATA, data);
                        try {
                            client.send(msg);
                            return true;
                        } catch (RemoteException e) {
                            synchronized (mClients) {
                                mClients.remove(client.getBinder());
                            }
                            return false;
                        }
                    }
                };
                mClients.put(client.getBinder(), target);
            }
            return target;
        }
    }
}
