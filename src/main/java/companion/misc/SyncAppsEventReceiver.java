/*
 * Receives the app list synced under the /sync_apps path of the speech_data_sync feature and
 * passes the package names to the speech engine.
 */
package companion.misc;

import android.net.Uri;

import com.torsazo.watch.DataEventTargetReceiver;
import com.torsazo.wear.util.WearPathUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class SyncAppsEventReceiver implements DataEventTargetReceiver {

    @Override
    public boolean canHandleDataEvent(Uri uri) {
        // Requires an exact path match; a null uri or null path returns false.
        return uri != null && uri.getPath() !=null && uri.getPath().equals(
                WearPathUtils.pathWithFeature("speech_data_sync", "/sync_apps"));
    }

    @Override
    public void handleDataEvent(DataEvent event) {
        DataItem dataSpeechConfig = event.getDataItem();
        DataMap appsDataMap = DataMapItem.fromDataItem(dataSpeechConfig).getDataMap();
        ArrayList<DataMap> appList = appsDataMap.getDataMapList("key_apps");
        // The array is sized to the list and filled in list order, one "name" value per entry.
        String[] apps = new String[appList.size()];
        int i = 0;
        for(DataMap data : appList) {
            String packageName = (String) data.getObject("name");
            apps[i++] = packageName;
        }

        LogUtil.log("SpeechDataEventReceiver", "received apps: " + Arrays.toString(apps));

        SpeechEngine.getInstance().setAppList(apps);
    }
}
