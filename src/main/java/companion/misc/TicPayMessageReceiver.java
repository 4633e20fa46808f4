package companion.misc;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.unionpay.tsmservice.data.UniteAppDetail;
import com.unionpay.tsmservice.result.GetUniteAppListResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The watch's bank-card and keyguard events ("/ticpay/<event>"): each becomes the local broadcast
 * the bank-card list listens for, with the fields of the message's JSON body as text extras
 * (add_bank_card: appAid, status; delete_bank_card: appAid). A body that is not a JSON object, or
 * an event with no broadcast, sends nothing. The list reads CardManager, so it is brought up to
 * date first: a delete drops the card (also in CardStore); an add or activation asks the TSM for
 * the card list (1032) and keyguard_changed the watch for its device parameters (4001), and the
 * broadcast follows the answer. device_params, the watch's answer to the bank-card list's request,
 * goes to MessageFactory.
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
        if ("delete_bank_card".equals(event)) {
            removeCard(intent.getStringExtra("appAid"));
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            // The event does not carry the card or the keyguard state: asked again as the list's
            // first load asks, the broadcast goes once the answer (or an error) is in.
            MessageFactory.create("keyguard_changed".equals(event) ? 4001 : 1032, new MessageHandler(msg -> {
                if (msg.what == 0) {
                    update((Bundle) msg.obj);
                }
                LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
            })).sendToTarget();
        }
    }

    /** Drops the deleted card from the list CardManager holds (else CardStore's) and keeps the rest. */
    private static void removeCard(String appAid) {
        List<CardInfo> cards = CardManager.getInstance().getCards();
        if (cards == null) {
            cards = CardStore.loadCards();
        }
        if (cards != null) {
            List<CardInfo> left = new ArrayList<>();
            for (CardInfo card : cards) {
                if (!TextUtils.equals(appAid, card.appId)) {
                    left.add(card);
                }
            }
            keepCards(left);
        }
    }

    /** The watch's keyguard flag from its device parameters (4001), or the TSM's card list (1032). */
    private static void update(Bundle answer) {
        if (answer.getInt("callback_id") == 4001) {
            byte[] param = answer.getByteArray("param");
            String[] params = param == null ? null : new String(param).split("~@");
            if (params != null && params.length == 4) {
                CardManager.getInstance().setKeyguardEnabled(Boolean.parseBoolean(params[2]));
            }
            return;
        }
        GetUniteAppListResult result = (GetUniteAppListResult) answer.get("result");
        // As on the list's load, an empty app list changes nothing.
        if (result != null && result.getAppList() != null && result.getAppList().length > 0) {
            List<CardInfo> cards = new ArrayList<>();
            for (UniteAppDetail uniteApp : result.getAppList()) {
                cards.add(CardInfo.from(uniteApp));
            }
            keepCards(cards);
        }
    }

    private static void keepCards(List<CardInfo> cards) {
        CardManager.getInstance().setCards(cards);
        CardStore.saveCards(cards);
    }
}
