package companion.misc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.DataItemParcelable;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.android.wearable.internal.NodeHolder;

/**
 * An app's listener service: takes what WearableService delivers (MESSAGE_RECEIVED, DATA_CHANGED,
 * NODE_CHANGED, the event as Parcelable extras) and calls the matching callback on a worker thread,
 * one delivery at a time. A callback that throws is logged; the next delivery still runs.
 */
public abstract class WearableListenerBase extends Service {
    private static final String TAG = "WearableListener";
    public static final String ACTION_MESSAGE_RECEIVED = "com.torsazo.android.wearable.MESSAGE_RECEIVED";
    public static final String ACTION_DATA_CHANGED = "com.torsazo.android.wearable.DATA_CHANGED";
    public static final String ACTION_NODE_CHANGED = "com.torsazo.android.wearable.NODE_CHANGED";

    private HandlerThread thread;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("WearableListener:" + getClass().getSimpleName());
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    deliver(intent);
                } catch (Throwable t) {
                    Logger2.warn(TAG, "delivery failed: %s", t, intent);
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void deliver(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_MESSAGE_RECEIVED.equals(action)) {
            MessageEventHolder event = intent.getParcelableExtra(WearableService.EXTRA_MESSAGE);
            if (event != null) {
                onMessageReceived(event);
            }
        } else if (ACTION_DATA_CHANGED.equals(action)) {
            intent.setExtrasClassLoader(DataItemParcelable.class.getClassLoader());
            final DataItemParcelable item = intent.getParcelableExtra(WearableService.EXTRA_DATA_ITEM);
            final int type = intent.getIntExtra(WearableService.EXTRA_EVENT_TYPE, DataEvent.TYPE_CHANGED);
            if (item != null) {
                onDataChanged(new DataChangedEvent(new DataEvent() {
                    @Override
                    public DataItem getDataItem() {
                        return item;
                    }

                    @Override
                    public int getType() {
                        return type;
                    }
                }));
            }
        } else if (ACTION_NODE_CHANGED.equals(action)) {
            NodeHolder node = intent.getParcelableExtra(WearableService.EXTRA_NODE);
            if (node != null) {
                if (intent.getBooleanExtra(WearableService.EXTRA_CONNECTED, false)) {
                    onPeerConnected(node);
                } else {
                    onPeerDisconnected(node);
                }
            }
        } else {
            Logger2.warn(TAG, "unknown delivery %s", action);
        }
    }

    @Override
    public void onDestroy() {
        if (thread != null) {
            thread.quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataChangedEvent events) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
