package companion.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.torsazo.ticwear.apps.calendar.EventCompleteMessage;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.common.Result;

import java.nio.charset.StandardCharsets;

/**
 * The watch's calendar requests ("/calendar").
 */
public class CalendarModule {
    private static final String TAG = "CalendarModule";
    public static final String ACTION_APPLY_CHANGES = "apply_changes";

    /**
     * "/calendar/apply_changes" with a CalendarChanges JSON body: the changes are applied to the
     * phone's calendar and each is answered on the request's path. A body that is not such JSON is
     * answered FAILURE; other actions are dropped.
     */
    public static class MessageReceiver implements MessageTargetReceiver {
        @Override
        public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
            String action = messageContext.getAction();
            LogManager2.logMessage(TAG, "action=" + action);
            if (!ACTION_APPLY_CHANGES.equals(action)) {
                return;
            }
            byte[] data = messageContext.getMessageEvent().getData();
            CalendarChanges changes;
            try {
                changes = data == null ? null
                        : JSON.parseObject(new String(data, StandardCharsets.UTF_8), CalendarChanges.class);
            } catch (JSONException e) {
                LogManager2.logMessage(TAG, "bad change request", e);
                changes = null;
            }
            if (changes == null) {
                MessageDispatcher.MessageContext.sendResult(messageContext, Result.FAILURE);
                return;
            }
            CalendarHelper.applyChanges(messageContext.getContext(),
                    new EventCompleteMessage(messageContext), changes);
        }
    }
}
