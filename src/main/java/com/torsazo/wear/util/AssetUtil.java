package com.torsazo.wear.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.Asset;

import java.io.ByteArrayOutputStream;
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

    /** A resource image of another package, decoded for the watch's screen, as a PNG asset. */
    public static Asset loadBitmapAssetFromResourcesForWearable(Context context, String packageName, int resId) {
        return loadBitmapAssetFromResources(context, packageName, resId, getBitmapOptionsForWearable());
    }

    /**
     * A resource image of packageName as a PNG asset. A drawable that does not decode as a bitmap
     * (a vector or shape) is drawn. Null when the package or resource is missing.
     */
    public static Asset loadBitmapAssetFromResources(Context context, String packageName, int resId,
            BitmapFactory.Options options) {
        if (resId == 0) {
            return null;
        }
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
            if (bitmap == null) {
                bitmap = ImageUtils.createBitmapFromDrawable(res.getDrawable(resId, null));
            }
            return createAssetFromBitmap(bitmap);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            Log.w(TAG, "no image " + resId + " in " + packageName);
            return null;
        }
    }

    /** Decoding options that scale resource images to the watch's density (hdpi). */
    public static BitmapFactory.Options getBitmapOptionsForWearable() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
        return options;
    }

    /** The bitmap as a PNG asset; null for null. */
    public static Asset createAssetFromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return Asset.createFromBytes(bytes.toByteArray());
    }

    /**
     * The image an asset holds, read through the data API (blocks, so off the main thread); null
     * when the asset cannot be opened or decoded.
     */
    public static Bitmap loadBitmapFromAsset(TorsazoApiClient client, Asset asset) {
        if (asset == null) {
            return null;
        }
        if (asset.getData() != null) {
            return BitmapFactory.decodeByteArray(asset.getData(), 0, asset.getData().length);
        }
        DataApi.GetFdForAssetResult result = SettingsStore.dataApi.getFdForAsset(client, asset).await();
        InputStream in = result.getStatus().isSuccess() ? result.getInputStream() : null;
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            Closeables.closeQuietly(in);
        }
    }
}
