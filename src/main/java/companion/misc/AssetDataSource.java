/*
 * Serves one asset, by name, as a pipe. openPipe opens the asset and gives the stream to
 * PipeWrapper, returning its read end while a background thread fills it.
 */
package companion.misc;

import android.content.res.Resources;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class AssetDataSource extends DataSource {
    private final String assetName;
    private final Resources resources;

    public AssetDataSource(Resources resources, String assetName) {
        this.resources = resources;
        this.assetName = assetName;
    }

    public ParcelFileDescriptor openPipe() throws IOException {
        InputStream inputStream = openAsset();
        PipeWrapper pipeWrapper = new PipeWrapper(inputStream);
        return pipeWrapper.getReadSide();
    }

    private InputStream openAsset() throws IOException {
        // AssetManager.open throws an IOException when no asset has this name, and openPipe passes
        // it on.
        return resources.getAssets().open(assetName);
    }
}
