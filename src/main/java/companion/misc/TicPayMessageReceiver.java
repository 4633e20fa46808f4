package companion.misc;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The watch's bank-card and keyguard events ("/ticpay/<event>"): each becomes the local broadcast
 * the bank-card list listens for, with the fields of the message's JSON body as text extras
 * (add_bank_card: appAid, status; delete_bank_card: appAid). A body that is not a JSON object, or
 * an event with no broadcast, sends nothing. device_params, the watch's answer to the bank-card
 * list's request, goes to MessageFactory.
 */
public class TicPayMessageReceiver implements MessageTargetReceiver {
    private static final String TAG = "TicPayMessageReceiver";
    private static final String[][] EVENT_ACTIONS = {
            {"add_bank_card", "action.ADD_BANK_CARD"},
            {"delete_bank_card", "action.DELETE_BANK_CARD"},
            {"activate_bank_card", "action.ACTIVATE_BANK_CARD"},
            {"keyguard_changed", "action.KEYGUARD_CHANGED"}};

    private static TicPayMessageReceiver sInstance;

    private final Application application;

    private TicPayMessageReceiver(Application application) {
        this.application = application;
    }

    public static synchronized TicPayMessageReceiver getInstance(Application application) {
        if (sInstance == null) {
            sInstance = new TicPayMessageReceiver(application);
        }
        return sInstance;
    }

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        String event = messageContext.getAction();
        if ("device_params".equals(event)) {
            // The watch's answer to the bank-card list's device-parameter request.
            MessageFactory.onDeviceParams(messageContext.getMessageEvent().getData());
            return;
        }
        String action = null;
        for (String[] eventAction : EVENT_ACTIONS) {
            if (eventAction[0].equals(event)) {
                action = eventAction[1];
            }
        }
        if (action == null) {
            LogManager2.logMessage(TAG, "unknown event: " + event);
            return;
        }
        byte[] data = messageContext.getMessageEvent().getData();
        JSONObject body;
        try {
            body = data == null ? null : JSON.parseObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            LogManager2.logMessage(TAG, "event " + event + " with a body that is not JSON");
            return;
        }
        Intent intent = new Intent(action);
        if (body != null) {
            for (Map.Entry<String, Object> field : body.entrySet()) {
                if (field.getValue() != null) {
                    intent.putExtra(field.getKey(), String.valueOf(field.getValue()));
                }
            }
        }
        LogManager2.logMessage(TAG, "event " + event + " -> " + action);
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }
}
