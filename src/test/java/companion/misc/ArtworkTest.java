package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** The cover of a phone song: the picture embedded in the file, loaded through Glide. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArtworkTest.ShadowRetriever.class)
public class ArtworkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aFileKeyGetsTheFilesEmbeddedPicture() throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "Music/cover.mp3");
        song.getParentFile().mkdirs();
        assertTrue(song.createNewFile());
        Bitmap cover = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        ShadowRetriever.pictures.put(song.getPath(), png.toByteArray());

        // As MusicCenterActivity.onCreate registers it; StorageMusicAdapter rows load FileKeys.
        Glide.get(app).register(ArtworkKey.class, InputStream.class, new ArtworkModelLoader.Factory().setLogEnabled(true));
        Bitmap[] loaded = new Bitmap[1];
        boolean[] done = new boolean[1];
        Glide.with(app).load(new FileKey(song.getPath())).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget<Bitmap>(6, 6) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                        loaded[0] = resource;
                        done[0] = true;
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        done[0] = true;
                    }
                });
        assertTrue(testing.MainLooperWaits.until(() -> done[0]));
        assertNotNull(loaded[0]);
        assertEquals(Color.BLUE, loaded[0].getPixel(3, 3));
    }

    /** The media retriever reporting a picture embedded in the files the test names. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowRetriever extends ShadowMediaMetadataRetriever {
        static final Map<String, byte[]> pictures = new HashMap<>();
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            this.path = path;
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            return pictures.get(path);
        }
    }
}
