package companion.misc;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

/**
 * The watch asks the phone to open the app store ("/tic_app_store"): the store page, as the home
 * screen's app store tile opens it.
 */
public class AppStoreMessageReceiver implements MessageTargetReceiver {
    private static final String TAG = "AppStoreMessageReceiver";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        LogManager2.logMessage(TAG, "open app store");
        BrowserActivity.startActivityForAppstore(messageContext.getContext());
    }
}
