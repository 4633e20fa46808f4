package com.torsazo.wear.msgproxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.torsazo.wear.msgproxy.server.TwPhoneMessageProxyService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import companion.misc.Logger2;

/**
 * A process's client of the message proxy: the paths it registers and the listeners that hear the
 * watch's messages on them. In standalone mode it registers with the proxy of its own process
 * (MessageProxyDispatcher), without binding; otherwise it binds TwPhoneMessageProxyService and
 * registers through it. Paths registered before the connection are sent once it is up.
 */
public class MessageProxyClient implements MessageProxyDispatcher.Target {
    private static final String TAG = "MessageProxyClient";

    /** Hears the watch's messages on the client's paths. */
    public interface MessageListener {
        void onMessageReceived(String nodeId, String path, byte[] data);
    }

    private static MessageProxyClient sInstance;

    private final Map<String, Integer> mPaths = new LinkedHashMap<>();
    private final CopyOnWriteArrayList<MessageListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mStandalone;
    private MessageProxyDispatcher mDispatcher;
    private Messenger mService;
    private boolean mBinding;

    /** Where the bound proxy hands this client its messages. */
    private final Messenger mReplyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TwPhoneMessageProxyService.MSG_MESSAGE) {
                Bundle bundle = msg.getData();
                deliver(bundle.getString(TwPhoneMessageProxyService.KEY_NODE_ID),
                        bundle.getString(TwPhoneMessageProxyService.KEY_PATH),
                        bundle.getByteArray(TwPhoneMessageProxyService.KEY_DATA));
            }
        }
    });

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (MessageProxyClient.this) {
                mBinding = false;
                mService = new Messenger(binder);
                for (Map.Entry<String, Integer> path : mPaths.entrySet()) {
                    sendRegistration(path.getKey(), path.getValue());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (MessageProxyClient.this) {
                // The binding stays; the system reconnects it and the paths are sent again.
                mService = null;
            }
        }
    };

    private MessageProxyClient() {
    }

    public static synchronized MessageProxyClient getInstance() {
        if (sInstance == null) {
            sInstance = new MessageProxyClient();
        }
        return sInstance;
    }

    public synchronized void setStandalone(boolean standalone) {
        mStandalone = standalone;
    }

    /**
     * Reaches the proxy: at once in standalone mode, else by binding its service (needs
     * TwPhoneMessageProxyService.onAppStart first).
     */
    public synchronized void connectProxyService() {
        if (mStandalone) {
            mDispatcher = MessageProxyDispatcher.getInstance(TwPhoneMessageProxyService.getAppContext());
            for (Map.Entry<String, Integer> path : mPaths.entrySet()) {
                mDispatcher.register(this, path.getKey(), path.getValue());
            }
            return;
        }
        if (mService != null || mBinding) {
            return;
        }
        Context context = TwPhoneMessageProxyService.getAppContext();
        if (context == null) {
            throw new IllegalStateException("TwPhoneMessageProxyService.onAppStart was not called");
        }
        mBinding = context.bindService(new Intent(context, TwPhoneMessageProxyService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        if (!mBinding) {
            Logger2.log(TAG, "cannot bind the message proxy service");
        }
    }

    /** flag: MessageProxyDispatcher.FLAG_PREFIX (1) for the path and the paths under it, FLAG_EXACT (0). */
    public synchronized void registerMessagePath(String path, int flag) {
        mPaths.put(path, flag);
        if (mDispatcher != null) {
            mDispatcher.register(this, path, flag);
        } else if (mService != null) {
            sendRegistration(path, flag);
        }
    }

    public void addListener(MessageListener listener) {
        mListeners.addIfAbsent(listener);
    }

    @Override
    public boolean deliver(String nodeId, String path, byte[] data) {
        for (MessageListener listener : mListeners) {
            listener.onMessageReceived(nodeId, path, data);
        }
        return true;
    }

    private void sendRegistration(String path, int flag) {
        Message msg = Message.obtain(null, TwPhoneMessageProxyService.MSG_REGISTER);
        msg.getData().putString(TwPhoneMessageProxyService.KEY_PATH, path);
        msg.getData().putInt(TwPhoneMessageProxyService.KEY_FLAG, flag);
        msg.replyTo = mReplyTo;
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            Logger2.log(TAG, "register %s failed", e, path);
        }
    }
}
