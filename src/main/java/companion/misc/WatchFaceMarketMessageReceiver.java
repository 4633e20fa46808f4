package companion.misc;

import android.content.Context;
import android.content.Intent;

import com.torsazo.companion.watchface.NewWatchFaceActivity;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

/**
 * The watch asks the phone to open its watch-face center ("/tic_watchface_market").
 */
public class WatchFaceMarketMessageReceiver implements MessageTargetReceiver {
    private static final String TAG = "WatchFaceMarketMessageReceiver";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        LogManager2.logMessage(TAG, "open watch face center");
        Context context = messageContext.getContext();
        // The context handed over here may not be an Activity.
        context.startActivity(new Intent(context, NewWatchFaceActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
