package companion.misc;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.watch.TransmitionClient;
import com.unionpay.tsmservice.UPTsmAddon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the bank-card requests. A request is a Message that, when sent, runs on a worker thread
 * and answers on the reply handler: what 0 with {callback_id, result (the TSM's result object) or
 * param (bytes)}, what 1 with {callback_id, errorCode, errorDesc}. Requests: 4001 the watch's
 * device parameters (asked of the watch on /ticpay/device_params; its answer on the same path
 * comes through TicPayMessageReceiver to onDeviceParams), 1000 TSM init, 1032 the card app list,
 * 1036 delete a card (data "mpanId"), 1015 the default card.
 */
public class MessageFactory {
    private static final String TAG = "MessageFactory";

    public static final String DEVICE_PARAMS_PATH = "/ticpay/device_params";

    private static Handler worker;
    /** Reply handlers waiting for the watch's device parameters. */
    private static final List<Handler> paramWaiters = new ArrayList<>();

    public static Message create(int requestId, Handler reply) {
        Message message = Message.obtain(worker(), requestId);
        message.obj = reply;
        return message;
    }

    /**
     * The watch's answer to 4001: every waiting request gets it.
     */
    public static void onDeviceParams(final byte[] param) {
        worker().post(new Runnable() {
            @Override
            public void run() {
                List<Handler> waiters;
                synchronized (paramWaiters) {
                    waiters = new ArrayList<>(paramWaiters);
                    paramWaiters.clear();
                }
                for (Handler reply : waiters) {
                    Bundle result = new Bundle();
                    result.putInt("callback_id", 4001);
                    result.putByteArray("param", param);
                    reply.sendMessage(Message.obtain(reply, 0, result));
                }
            }
        });
    }

    private static synchronized Handler worker() {
        if (worker == null) {
            HandlerThread thread = new HandlerThread("ticpay-requests");
            thread.start();
            worker = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    perform(msg.what, msg.getData(), (Handler) msg.obj);
                }
            };
        }
        return worker;
    }

    private static void perform(int requestId, Bundle data, Handler reply) {
        LogManager2.logMessage(TAG, "request " + requestId);
        if (requestId == 4001) {
            synchronized (paramWaiters) {
                paramWaiters.add(reply);
            }
            TransmitionClient.getInstance().sendMessage(DEVICE_PARAMS_PATH, "");
            return;
        }
        UPTsmAddon tsm = UPTsmAddon.getInstance(CompanionApplication.getInstance());
        Object result;
        try {
            switch (requestId) {
                case 1000:
                    CardManager cards = CardManager.getInstance();
                    result = tsm.init(cards.getDeviceId(), cards.getTsmId());
                    break;
                case 1032:
                    result = tsm.getUniteAppList();
                    break;
                case 1036:
                    tsm.deleteCard(data.getString("mpanId"));
                    result = null;
                    break;
                case 1015:
                    result = tsm.getDefaultCard();
                    break;
                default:
                    sendError(reply, requestId, "unknown_request", "No request " + requestId);
                    return;
            }
        } catch (RemoteException e) {
            sendError(reply, requestId, "remote_error", String.valueOf(e.getMessage()));
            return;
        }
        Bundle answer = new Bundle();
        answer.putInt("callback_id", requestId);
        answer.putSerializable("result", (Serializable) result);
        reply.sendMessage(Message.obtain(reply, 0, answer));
    }

    private static void sendError(Handler reply, int requestId, String code, String desc) {
        Bundle error = new Bundle();
        error.putInt("callback_id", requestId);
        error.putString("errorCode", code);
        error.putString("errorDesc", desc);
        reply.sendMessage(Message.obtain(reply, 1, error));
    }
}
