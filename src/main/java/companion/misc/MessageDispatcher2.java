/*
 * Sends app messages to the peer and routes incoming ones to receivers. send wraps the path,
 * payload and sender's AppKey in a command with a fresh request id and hands it to
 * MultiQueueWriter. onPacket, called as a PacketListener, takes commands with message data and
 * either calls an in-process listener registered for the path or has the service deliver a
 * MESSAGE_RECEIVED intent to each app WearableService.findReceivers returns. init must run first,
 * since it sets the static service both directions use.
 */
package companion.misc;

import android.content.Intent;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.transport.MultiQueueWriter;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.wear.util.WearPathUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageDispatcher2 implements PacketListener {
    /**
     * instance and service are set together by init and cleared together by clear; getInstance
     * returns null outside that span.
     */
    private static MessageDispatcher2 instance = null;

    private static WearableService service;

    private AtomicInteger counter = new AtomicInteger();

    public static void init(WearableService ins) {
        instance = new MessageDispatcher2();
        service = ins;
    }

    public static void clear() {
        instance = null;
        service = null;
    }

    @Override
    public void onPacket(MessageProto.Command command) {
        if (command.messageData != null) {
            MessageProto.MessageData messageData = command.messageData;
            MessageEventHolder event =
                    new MessageEventHolder(
                            messageData.getRequestId(),
                            messageData.getSourceNodeId(),
                            messageData.getPath(),
                            messageData.getPayload());
            String path = messageData.getPath();
            AppKey appKey = AppKey.of(messageData.getPackageName(), messageData.getSignature());
            // The in-process shortcut applies only when the sender is a listed platform package
            // and a listener is registered for this exact path; otherwise even platform senders go
            // through intent delivery.
            if (AppWhitelist.isSystemPackage(messageData.getPackageName()) && MmsHost.messageListeners.containsKey(messageData.getPath())) {
                MmsHost.messageListeners.get(messageData.getPath()).onMessageReceived(event);
            } else {
                Intent intent;
                IntentDelivery delivery;
                for (AppKey matchedAppKey : WearableService.findReceivers(service, path, appKey,
                        "com.torsazo.android.wearable.MESSAGE_RECEIVED")) {
                    // The intent carries the path in its data URI and is addressed to the matched
                    // app with setPackage; service.deliverToApp then delivers it wrapped with the
                    // event.
                    intent =
                            new Intent("com.torsazo.android.wearable.MESSAGE_RECEIVED", WearPathUtils.wearUri("", path))
                                    .setPackage(matchedAppKey.packageName);
                    delivery = new IntentDelivery(event, intent);
                    service.deliverToApp(service, matchedAppKey, delivery);
                }
            }
        }
    }

    public int send(AppKey appKey, String nodeId, String path, byte[] data) {
        // Ids count up from 1; once the counter wraps past Integer.MAX_VALUE the negative values
        // all become 0, so ids are never negative but can repeat.
        int requestId = counter.addAndGet(1);
        if (requestId < 0) {
            requestId = 0;
        }
        MessageProto.MessageData messageData = new MessageProto.MessageData()
                .setSourceNodeId(NodeService.getLocalNodeId())
                .setPath(path)
                .setPackageName(appKey.packageName)
                .setSignature(appKey.signature)
                .setRequestId(requestId);
        if (data != null) {
            messageData.setPayload(data);
        }
        MessageProto.Command command = new MessageProto.Command();
        command.messageData = messageData;
        command.setType(0);
        // -1 signals that the writer refused the command, which no real id can equal since ids are
        // never below 0.
        if (!MultiQueueWriter.getInstance(service).sendMessage(command)) {
            return -1;
        }
        return requestId;
    }

    public static MessageDispatcher2 getInstance() {
        return instance;
    }
}
