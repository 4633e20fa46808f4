/*
 * Relays the watch's installed-app list to the phone's package service. The single instance
 * registers for "/apks/sendapplist" in its constructor, so getInstance must run before a reply can
 * be caught. requestAppList sends "/apks/getapplist" to the watch. receiveMessage decodes the
 * reply payload as a string and starts PackageUpdateService with it in the "watch_app_list" extra.
 */
package companion.misc;

import android.content.Intent;

import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.TransmitionClient;

public class AppListSyncReceiver implements MessageTargetReceiver {

    private static AppListSyncReceiver instance;

    /**
     * Synchronized so that only one instance is ever created, which keeps the receiver registered
     * once.
     */
    public synchronized static AppListSyncReceiver getInstance() {
        if (instance == null) {
            instance = new AppListSyncReceiver();
        }
        return instance;
    }

    private AppListSyncReceiver() {
        // listen for the app list sent by the watch
        MessageDispatcher.registerReceiver("/apks/sendapplist", this);
    }

    public void requestAppList() {
        TransmitionClient.getInstance().sendMessage("/apks/getapplist", "ss");
    }

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext context) {
        String path = context.getMessageEvent().getPath();
        // new String(byte[]) decodes with the platform default charset.
        String data = new String(context.getMessageEvent().getData());
        if ("/apks/sendapplist".equals(path)) {
            //更新列表.
            Intent intent = new Intent("com.torsazo.companion.SYNC_PACKAGE");
            intent.setClass(context.getContext(), PackageUpdateService.class);
            intent.putExtra("watch_app_list", data);
            // The service is started from the message context, so no activity needs to be open.
            context.getContext().startService(intent);
        }
    }
}
