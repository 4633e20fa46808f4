package companion.misc;

import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.common.Result;

/**
 * The watch's stopwatch requests ("/stopwatch"). The phone app serves none of them: each is
 * answered on its path with Result.FAILURE, so the watch does not wait for an answer.
 */
public class StopwatchMessageReceiver implements MessageTargetReceiver {
    private static final String TAG = "StopwatchMessageReceiver";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        LogManager2.logMessage(TAG, "not served: " + messageContext.getMessageEvent().getPath());
        MessageDispatcher.MessageContext.sendResult(messageContext, Result.FAILURE);
    }
}
