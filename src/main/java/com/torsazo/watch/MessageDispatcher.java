/*
 * Routes each incoming message to one receiver chosen by path prefix and gives it a context for
 * reading the request and replying. dispatchMessage looks up the receiver under the registry lock,
 * then calls it outside the lock on the caller's thread. Receivers reply through MessageContext,
 * which sends back to the source node on the same path.
 */
package com.torsazo.watch;

import android.content.Context;
import android.util.Log;

import com.torsazo.watch.common.RequestParam;
import com.torsazo.watch.common.Result;

import java.util.HashMap;
import java.util.Iterator;

import companion.misc.MessageEvent;
import companion.misc.LogManager2;

public final class MessageDispatcher {
    private static final String ACTION = "/action";
    private static final NoMessageTargetReceiver NOT_FOUND_RECEIVER = new NoMessageTargetReceiver();
    private static final String TAG = "MessageDispatcher";
    /**
     * Keys are path prefixes; the map holds one receiver per key, and a later register with the
     * same key replaces the earlier one.
     */
    private static final HashMap<String, MessageTargetReceiver> MESSAGE_RECEIVERS = new HashMap<>();

    public static void dispatchMessage(MessageEvent messageEvent, Context context) {
        String path = messageEvent.getPath();
        MessageTargetReceiver receiver = getReceiver(path);
        MessageContext messageContext = new MessageContext(messageEvent, context);
        if (LogManager2.isDebugEnabled()) {
            Log.d(TAG, String.format("receiver: %s path: %s", receiver.getClass().getSimpleName(), path));
        }
        // Unmatched paths reach NOT_FOUND_RECEIVER, which does nothing, so such messages are
        // dropped without error.
        receiver.receiveMessage(messageContext);
    }

    private static MessageTargetReceiver getReceiver(String path) {
        MessageTargetReceiver messageTargetReceiver = NOT_FOUND_RECEIVER;
        synchronized (MESSAGE_RECEIVERS) {
            // The first prefix hit wins, and HashMap order decides which one when several keys
            // match. Key "/music" matches "/music/play" and "/action/music/play", and also
            // "/musicbox".
            Iterator keyItr = MESSAGE_RECEIVERS.keySet().iterator();
            while (keyItr.hasNext()) {
                String key = (String) keyItr.next();
                // A key matches the plain path as well as its "/action" form
                boolean matches = path.startsWith(key) || path.startsWith(ACTION + key);
                if (matches) {
                    messageTargetReceiver = MESSAGE_RECEIVERS.get(key);
                    break;
                }
            }
        }
        return messageTargetReceiver;
    }

    public static void registerReceiver(String key, MessageTargetReceiver receiver) {
        synchronized (MESSAGE_RECEIVERS) {
            MESSAGE_RECEIVERS.put(key, receiver);
        }
    }

    public static void removeReceiver(String key) {
        synchronized (MESSAGE_RECEIVERS) {
            MESSAGE_RECEIVERS.remove(key);
        }
    }

    public static class MessageContext {
        private Context context;
        private MessageEvent event;

        public MessageContext(MessageEvent event, Context context) {
            this.event = event;
            this.context = context;
        }

        public MessageEvent getMessageEvent() {
            return this.event;
        }

        public Context getContext() {
            return this.context;
        }

        public RequestParam getParam() {
            // The payload is parsed anew on each call.
            return RequestParam.fromBytes(this.event.getData());
        }

        public String getAction() {
            String path = this.event.getPath();
            // Takes the text after the last slash: "/action/music/play" gives "play", a trailing
            // slash gives "", and a path with no slash gives null.
            int index = path.lastIndexOf("/");
            String action = null;
            if (index != -1) {
                action = path.substring(index + 1);
            }
            return action;
        }

        public static void sendResult(MessageContext context, Result result) {
            if (context != null) {
                sendData(context, result.toBytes());
            }
        }

        public static void sendData(MessageContext context, byte[] data) {
            if (context != null) {
                String nodeId = context.getMessageEvent().getSourceNodeId();
                String path = context.getMessageEvent().getPath();
                // The reply reuses the request's path and goes to the node that sent it; a null
                // context sends nothing.
                TransmitionClient.getInstance().sendMessage(nodeId, path, data);
            }
        }
    }

    public static class NoMessageTargetReceiver implements MessageTargetReceiver {
        public void receiveMessage(MessageContext context) {
        }
    }
}
