package companion.misc;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * The cover of a local audio file: the picture embedded in the file, as the media retriever reads it.
 */
public class ArtworkModelLoader implements ModelLoader<ArtworkKey, InputStream> {
    private boolean logEnabled;

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(ArtworkKey key, int width, int height) {
        ArtworkFetcher fetcher = new ArtworkFetcher(key.path, new Point(width, height));
        fetcher.setLogEnabled(logEnabled);
        return fetcher;
    }

    private static class ArtworkFetcher extends BaseImageFetcher {
        private final String path;

        ArtworkFetcher(String path, Point size) {
            super(path, size);
            this.path = path;
        }

        @Override
        protected String buildUrl(String path, Point size) {
            return "file://" + super.buildUrl(path, size);
        }

        @Override
        protected Observable<InputStream> open() {
            return Observable.fromCallable(new Callable<InputStream>() {
                @Override
                public InputStream call() {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(path);
                        byte[] picture = retriever.getEmbeddedPicture();
                        if (logEnabled) {
                            Logger.withTag("music.load.artwork").d("Artwork of %s: %s bytes", path,
                                    picture == null ? "no" : String.valueOf(picture.length));
                        }
                        return picture == null ? null : new ByteArrayInputStream(picture);
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception e) {
                            Logger.withTag("music.load.artwork").e(e, "Release retriever for %s", path);
                        }
                    }
                }
            });
        }
    }

    /** Passes its log flag on to every loader it creates; setLogEnabled returns this. */
    public static class Factory implements ModelLoaderFactory<ArtworkKey, InputStream> {
        private boolean logEnabled;

        public Factory setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        @Override
        public ModelLoader<ArtworkKey, InputStream> build(Context context, GenericLoaderFactory factories) {
            ArtworkModelLoader loader = new ArtworkModelLoader();
            loader.setLogEnabled(logEnabled);
            return loader;
        }

        @Override
        public void teardown() {
            // The loaders hold nothing to release.
        }
    }
}
