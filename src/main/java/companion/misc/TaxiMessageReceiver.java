package companion.misc;

import android.content.Context;
import android.content.Intent;

import com.torsazo.companion.ConfirmCodeActivity;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

/**
 * The watch's taxi requests ("/taxi"). "/taxi/request_code" (no payload): the taxi service sent
 * its sign-in code by SMS, so ConfirmCodeActivity opens to read it; the code and the sign-in
 * result go back on "/taxi/create_order".
 */
public class TaxiMessageReceiver implements MessageTargetReceiver {
    private static final String TAG = "TaxiMessageReceiver";
    public static final String ACTION_REQUEST_CODE = "request_code";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        String action = messageContext.getAction();
        LogManager2.logMessage(TAG, "action=" + action);
        if (!ACTION_REQUEST_CODE.equals(action)) {
            return;
        }
        Context context = messageContext.getContext();
        context.startActivity(new Intent(context, ConfirmCodeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
