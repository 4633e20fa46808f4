/*
 * Glide model loader that turns an AlbumKey plus a requested width and height into an
 * AlbumImageFetcher. Its Factory holds a log flag, which it copies into each loader it builds, and
 * each loader copies it into each fetcher.
 */
package companion.misc;

import android.content.Context;
import android.graphics.Point;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class AlbumModelLoader implements ModelLoader<AlbumKey, InputStream> {
    private boolean logEnabled;

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(AlbumKey key, int width, int height) {
        // The requested width and height become the Point size that goes out with the album
        // request.
        AlbumImageFetcher fetcher = new AlbumImageFetcher(key.albumPath, new Point(width, height));
        fetcher.setLogEnabled(logEnabled);
        return fetcher;
    }

    public static class Factory implements ModelLoaderFactory<AlbumKey, InputStream> {
        private boolean logEnabled;

        public Factory setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        @Override
        public ModelLoader<AlbumKey, InputStream> build(Context context, GenericLoaderFactory options) {
            AlbumModelLoader loader = new AlbumModelLoader();
            // The flag is copied at build time, so later setLogEnabled calls on the factory do not
            // reach loaders already built.
            loader.setLogEnabled(logEnabled);
            return loader;
        }

        @Override
        public void teardown() {
            // nothing to close here
        }
    }
}
