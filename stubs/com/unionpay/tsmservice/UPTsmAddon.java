package com.unionpay.tsmservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.unionpay.tsmservice.data.UniteAppDetail;
import com.unionpay.tsmservice.data.UpdateInfo;
import com.unionpay.tsmservice.result.GetDefaultCardResult;
import com.unionpay.tsmservice.result.GetUniteAppListResult;
import com.unionpay.tsmservice.result.InitResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the UnionPay TSM SDK (the vendor payment SDK, not on Maven Central), the phone's
 * link to the UnionPay TSM app (com.unionpay.tsmbleuniteservice) that manages the cards in the
 * watch's secure element: a plain stand-in. bind connects at once (the listeners hear
 * onTsmConnected on the main thread), init answers update type "00", the watch holds no card apps,
 * a delete finds nothing to delete and there is no default card.
 */
public class UPTsmAddon {

    public interface UPTsmConnectionListener {
        void onTsmConnected();

        void onTsmDisconnected();
    }

    private static UPTsmAddon instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<UPTsmConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean connected;

    protected UPTsmAddon() {
    }

    public static synchronized UPTsmAddon getInstance(Context context) {
        if (instance == null) {
            instance = new UPTsmAddon();
        }
        return instance;
    }

    public void addConnectionListener(UPTsmConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeConnectionListener(UPTsmConnectionListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean bind() {
        connected = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UPTsmConnectionListener listener : listeners) {
                    listener.onTsmConnected();
                }
            }
        });
        return true;
    }

    public void unbind() throws RemoteException {
        connected = false;
        for (UPTsmConnectionListener listener : listeners) {
            listener.onTsmDisconnected();
        }
    }

    public InitResult init(String deviceId, String tsmId) throws RemoteException {
        return new InitResult(new UpdateInfo("00", null, null));
    }

    public GetUniteAppListResult getUniteAppList() throws RemoteException {
        return new GetUniteAppListResult(new UniteAppDetail[0]);
    }

    public void deleteCard(String mpanId) throws RemoteException {
    }

    public GetDefaultCardResult getDefaultCard() throws RemoteException {
        return new GetDefaultCardResult(null);
    }
}
