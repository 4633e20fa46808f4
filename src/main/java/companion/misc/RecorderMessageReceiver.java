/*
 * Opens the recorder screen when the watch sends /Recorder/play, passing the payload as the
 * "title" extra. Any other path is only logged.
 */
package companion.misc;

import android.content.Intent;
import android.util.Log;

import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.apps.recorder.RecorderActivity;

public class RecorderMessageReceiver implements MessageTargetReceiver {
    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        String path = messageContext.getMessageEvent().getPath();
        String data = new String(messageContext.getMessageEvent().getData());

        Log.d("RecorderMessageReceiver", " dispatchMessage path:" + path + " , data:" + data);
        if ("/Recorder/play".equals(path)) {
            Intent intent = new Intent(messageContext.getContext(),
                    RecorderActivity.class);
            intent.putExtra("title", data);
            // NEW_TASK lets the activity start from the message context, which need not be an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            messageContext.getContext().startActivity(intent);
        }
    }
}
