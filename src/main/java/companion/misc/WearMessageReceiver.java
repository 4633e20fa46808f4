package companion.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.watch.DataLayerListenerService;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.wear.msgproxy.MessageProxyClient;

/**
 * The app's listener on the message proxy (the paths CompanionApplication registers: /debug,
 * /companion, /health, /sports). A message the proxy passes on goes to MessageDispatcher, unless
 * this process is the one where DataLayerListenerService runs: that service hands every watch
 * message to MessageDispatcher before the proxy sees it, so in one process each message runs its
 * receiver once.
 */
public class WearMessageReceiver implements MessageProxyClient.MessageListener {
    private static final String TAG = "WearMessageReceiver";

    private Boolean listenerServiceHere;

    @Override
    public void onMessageReceived(String nodeId, String path, byte[] data) {
        Context context = AppContext.getContext();
        if (context == null || isListenerServiceProcess(context)) {
            return;
        }
        Logger3.debug(TAG, "proxied message %s", path);
        MessageDispatcher.dispatchMessage(new MessageEventHolder(0, nodeId, path, data), context);
    }

    /**
     * Whether DataLayerListenerService runs in this process (the manifest's process of the
     * service is this process's name).
     */
    private synchronized boolean isListenerServiceProcess(Context context) {
        if (listenerServiceHere == null) {
            boolean here;
            try {
                ServiceInfo info = context.getPackageManager().getServiceInfo(
                        new ComponentName(context, DataLayerListenerService.class), 0);
                String serviceProcess = TextUtils.isEmpty(info.processName)
                        ? context.getPackageName() : info.processName;
                String process = AppContext.getProcessName(context);
                here = serviceProcess.equals(process == null ? context.getPackageName() : process);
            } catch (PackageManager.NameNotFoundException e) {
                here = false;
            }
            listenerServiceHere = here;
        }
        return listenerServiceHere;
    }
}
