package companion.misc;

import android.content.Context;
import android.content.Intent;

import com.torsazo.companion.lpa.UnicomActivity;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

/**
 * The watch asks the phone to open the 3G center of its LPA (unicom) service ("/tic_lpa_app").
 */
public class LpaAppMessageReceiver implements MessageTargetReceiver {
    private static final String TAG = "LpaAppMessageReceiver";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        LogManager2.logMessage(TAG, "open 3G center");
        Context context = messageContext.getContext();
        // The context handed over here may not be an Activity.
        context.startActivity(new Intent(context, UnicomActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
