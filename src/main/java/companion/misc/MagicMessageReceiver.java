package companion.misc;

import android.content.Context;
import android.content.Intent;

import com.torsazo.companion.magic.MagicActivity;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

/**
 * The watch's magic services ("/magic/<service>"): opens MagicActivity on the tab of that service,
 * extra "key" = "key_" + service (key_taxi, key_coffee, key_order). A service that MagicActivity
 * has no tab for opens it on its default tab (no extra).
 */
public class MagicMessageReceiver implements MessageTargetReceiver {
    private static final String TAG = "MagicMessageReceiver";
    private static final String[] SERVICES = {"taxi", "coffee", "order"};

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        String service = messageContext.getAction();
        LogManager2.logMessage(TAG, "service=" + service);
        Context context = messageContext.getContext();
        Intent intent = new Intent(context, MagicActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String known : SERVICES) {
            if (known.equals(service)) {
                intent.putExtra("key", "key_" + service);
            }
        }
        context.startActivity(intent);
    }
}
