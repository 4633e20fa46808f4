package companion.misc;

import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;

/** Messages between this app and the watch. */
public interface MessageApi {

    /**
     * Queues the message to the watch. There is one peer, so any node id reaches it. Answers the
     * request id, or a failure status when no channel is up.
     */
    PendingResult<MessageResult> sendMessage(TorsazoApiClient client, String nodeId, String path, byte[] data);

    /** The listener hears the watch's messages to this app, on the client's looper, until removed. */
    PendingResult<Status> addListener(TorsazoApiClient client, MessageListener listener);

    PendingResult<Status> removeListener(TorsazoApiClient client, MessageListener listener);

    /** sendMessage under the name PhoneStateIntentService uses. */
    default PendingResult<MessageResult> send(TorsazoApiClient client, String nodeId, String path, byte[] data) {
        return sendMessage(client, nodeId, path, data);
    }

    interface MessageResult extends Result {
        int getRequestId();
    }

    interface MessageListener {
        void onMessageReceived(MessageEvent event);
    }

    /** MessageListener under the name MainActivity implements. */
    interface DataEventListener extends MessageListener {
    }
}
