/*
 * Loads voice recordings from the first connected watch on a background thread and saves their
 * audio assets into the local record directory. When the watch's /voice_recorder/list item is
 * absent, it scans every data item whose first path segment is voice_recorder. Otherwise it
 * fetches one item per title key in the list, removes titles that could not be fetched and puts
 * the list back. The items found go to the callback, or null when the node lookup or a data read
 * fails. Nothing is delivered once the task is cancelled.
 */
package companion.misc;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.wear.util.AssetUtil;
import com.torsazo.wear.util.WearPathUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class VoiceRecorderLoadTask extends AsyncTask<Void, Void, List<DataMapItem>> {

    private LoadCallback callback;

    /**
     * The callback may be null, in which case results are dropped.
     */
    public VoiceRecorderLoadTask(Context context, LoadCallback callback) {
        this.callback = callback;
    }

    private static boolean isVoiceRecorderItem(DataItem item) {
        return hasFirstPathSegment(item.getUri(), "voice_recorder");
    }

    /** Returns true if the uri is non-null and its first path segment equals the given segment. */
    public static boolean hasFirstPathSegment(Uri uri, String pathSegment) {
        // A uri with path /voice_recorder/voice/a has segments voice_recorder, voice, a, so
        // voice_recorder matches and voice does not. An empty path has no segments and returns
        // false.
        if (uri == null || TextUtils.isEmpty(pathSegment)) {
            return false;
        }
        List<String> pathSegments = uri.getPathSegments();
        return !pathSegments.isEmpty() && pathSegments.get(0).equals(pathSegment);
    }

    public static String buildVoicePath(String voiceTitle) {
        // The title is form-encoded, so a space becomes + and a slash becomes %2F, keeping the
        // title a single path segment. The caller sets this string as an already-encoded path.
        return "/voice_recorder/voice/" + URLEncoder.encode(voiceTitle);
    }

    /**
     * Compares canonical paths after adding a trailing separator to the base. So dir /rec accepts
     * /rec/a.amr but not /records/a.amr, and a title such as ../x that resolves outside is
     * rejected. A resolve failure counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            Log.e("VoiceRecorderLoadTask", "resolve path failed", e);
            return false;
        }
    }


    @Override
    protected List<DataMapItem> doInBackground(Void... params) {
        // Cancellation is checked only here, before any blocking call; later cancellation only
        // stops delivery in onPostExecute.
        if (isCancelled()) {
            Log.w("VoiceRecorderLoadTask", "task is cancelled!");
            return null;
        }
        final File MyFile = new File(RecordFileUtils.recordDir);
        final Uri.Builder builder = new Uri.Builder();
        // await blocks this background thread. Only the first connected node is used, even when
        // several are connected.
        NodeApi.GetConnectedNodesResult getNodesRes = SettingsStore.nodeApi.getConnectedNodes(TorsazoClient.getInstance()).await();
        if (!getNodesRes.getStatus().isSuccess() || getNodesRes.getNodes().isEmpty()) {
            return null;
        }
        Node node = getNodesRes.getNodes().get(0);
        String nodeId = node.getId();
        // get watch voice item list
        DataApi.DataItemResult result = SettingsStore.dataApi.getDataItem(TorsazoClient.getInstance(), WearPathUtils.wearUri(nodeId, "/voice_recorder/list")).await();
        if (!result.getStatus().isSuccess()) {
            Log.e("VoiceRecorderLoadTask", "get dataitem filed");
            return null;
        }

        List<DataMapItem> watchVoiceRecorderList = new ArrayList<>();

        if (result.getDataItem() == null) {
            Log.e("VoiceRecorderLoadTask", "get dataitem null");
            DataItemBuffer buffer = SettingsStore.dataApi.getDataItems(TorsazoClient.getInstance()).await();
            if (!buffer.getStatus().isSuccess()) {
                if (Log.isLoggable("VoiceRecorderLoadTask", Log.ERROR)) {
                    Log.e("VoiceRecorderLoadTask", "get dataitem filed");
                }
                // The buffer is released on the failure path here and after the loop on the normal
                // path.
                buffer.release();
                return null;
            }
            for (DataItem item : buffer) {
                if (item == null || !isVoiceRecorderItem(item)) {
                    continue;
                }
                DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                DataMap dataMap = dataMapItem.getDataMap();
                // Items without a file asset or a title are skipped: neither returned nor saved.
                if (dataMap == null || dataMap.getAsset("file") == null || TextUtils.isEmpty(dataMap.getString("title"))) {
                    continue;
                }
                watchVoiceRecorderList.add(dataMapItem);
                // fetch asset
                File voiceFile = new File(MyFile, dataMap.getString("title"));
                // An existing file is never overwritten, so each title's asset is saved at most
                // once.
                if (isInsideDir(MyFile, voiceFile) && !voiceFile.exists()) {
                    AssetUtil.saveAssetToFile(TorsazoClient.getInstance(),
                            dataMap.getAsset("file"), voiceFile);
                }
            }
            buffer.release();
        } else {
            DataMapItem dataMapItem = DataMapItem.fromDataItem(result.getDataItem());
            DataMap dataMap = dataMapItem.getDataMap();
            List<String> diffList = new ArrayList<>();
            // An empty list map means nothing is fetched or written back, and an empty list is
            // returned.
            if (dataMap != null && dataMap.size() > 0) {
                Log.e("VoiceRecorderLoadTask", "get dataitem dataMap = " + dataMap);
                // Each key is a title whose item is fetched from the node at its encoded voice
                // path. The builder is reused, with scheme, authority and path set again on every
                // pass.
                for (String voiceTitle : dataMap.keySet()) {
                    result = SettingsStore.dataApi.getDataItem(TorsazoClient.getInstance(),
                            builder.scheme("wear").authority(nodeId).encodedPath(buildVoicePath(voiceTitle)).build()).await();
                    if (!result.getStatus().isSuccess() || result.getDataItem() == null) {
                        // Titles whose item is missing or unreadable are removed from the list
                        // later. Items that exist but lack an asset or title are skipped, yet they
                        // stay listed.
                        diffList.add(voiceTitle);
                    } else {
                        DataMapItem voiceItem = DataMapItem.fromDataItem(result.getDataItem());
                        DataMap voiceDataMap = voiceItem.getDataMap();
                        if (voiceDataMap == null || voiceDataMap.getAsset("file") == null
                                || TextUtils.isEmpty(voiceDataMap.getString("title"))) {
                            continue;
                        }
                        watchVoiceRecorderList.add(voiceItem);
                        // fetch asset
                        File voiceFile = new File(MyFile, voiceDataMap.getString("title"));
                        if (isInsideDir(MyFile, voiceFile) && !voiceFile.exists()) {
                            AssetUtil.saveAssetToFile(TorsazoClient.getInstance(),
                                    voiceDataMap.getAsset("file"), voiceFile);
                        }
                    }
                }
                // drop titles whose items could not be fetched, then push the list back
                if (diffList.size() > 0) {
                    for (String voiceTitle : diffList) {
                        dataMap.remove(voiceTitle);
                    }
                }
                // The list is sent back as a put request even when no title was removed.
                PutDataRequest request = PutDataRequestBuilder.createFrom(dataMapItem).asPutRequest().build();
                DataSender.sendRequest(request);
            }
        }

        return watchVoiceRecorderList;
    }

    @Override
    protected void onPostExecute(List<DataMapItem> result) {
        if (isCancelled()) {
            return;
        }
        if (callback != null) {
            callback.onLoaded(result);
        }
    }

    public interface LoadCallback {
        void onLoaded(List<DataMapItem> items);
    }
}
