package com.torsazo.wear.util;

import android.util.Log;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.Asset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import companion.misc.DataApi;
import companion.misc.SettingsStore;

public class AssetUtil {
    private static final String TAG = "AssetUtil";

    /**
     * Writes the asset's bytes, read through the data API's asset descriptor, into file (its folder
     * is made when missing). Blocks until the bytes are read, so it runs off the main thread. False
     * when the asset cannot be opened or written; a partly written file is then removed.
     */
    public static boolean saveAssetToFile(TorsazoApiClient client, Asset asset, File file) {
        if (asset == null || file == null) {
            return false;
        }
        DataApi.GetFdForAssetResult result = SettingsStore.dataApi.getFdForAsset(client, asset).await();
        InputStream in = result.getStatus().isSuccess() ? result.getInputStream() : null;
        if (in == null) {
            Log.w(TAG, "asset not available: " + asset);
            return false;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        OutputStream out = null;
        boolean saved = false;
        try {
            out = new FileOutputStream(file);
            IoUtils.copyStreams(in, out);
            saved = true;
        } catch (IOException e) {
            Log.e(TAG, "save asset to " + file + " failed", e);
        } finally {
            Closeables.closeQuietly(in);
            Closeables.closeQuietly(out);
        }
        if (!saved) {
            file.delete();
        }
        return saved;
    }
}
