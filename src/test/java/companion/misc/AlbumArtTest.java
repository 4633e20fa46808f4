package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.TorsazoClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

import standin.FakeWatch;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * Album art of the watch's songs loaded through Glide, with the loader registered as the music
 * center registers it and the watch played by FakeWatch.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumArtTest {
    private static final String WATCH = "00:11:22:33:44:88";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-album", "Test Watch");
    private ServiceController<WearableService> wearable;

    @Before
    public void setUp() throws Exception {
        wearable = WatchLink.connect(app, watch, WATCH);
        assertTrue(MainLooperWaits.until(() -> !SettingsStore.nodeApi.getConnectedNodes(TorsazoClient.getInstance())
                .await().getConnectedNodes().isEmpty()));
        // As MusicCenterActivity.onCreate registers it.
        Glide.get(app).register(AlbumKey.class, InputStream.class, new AlbumModelLoader.Factory().setLogEnabled(true));
    }

    @After
    public void tearDown() {
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
    }

    @Test
    public void theWatchSendsTheArtOfTheRequestedAlbumOnly() throws Exception {
        Result result = load("/Music/song.mp3");
        JSONObject request = JSON.parseObject(new String(requestFor("/Music/song.mp3").getPayload(), "UTF-8"));
        assertEquals(40, request.getIntValue("width"));
        assertEquals(30, request.getIntValue("height"));

        respond("/Music/other.mp3", picture(Color.GREEN));
        respond("/Music/song.mp3", picture(Color.RED));
        assertTrue(MainLooperWaits.until(() -> result.done));
        assertNotNull(result.bitmap);
        assertEquals(Color.RED, result.bitmap.getPixel(2, 2));
        // GlideConfiguration (read from the manifest) asks for ARGB_8888 even for an opaque picture.
        assertEquals(Bitmap.Config.ARGB_8888, result.bitmap.getConfig());
    }

    @Test
    public void aResponseWithoutThePictureGivesNoImage() throws Exception {
        Result result = load("/Music/bare.mp3");
        requestFor("/Music/bare.mp3");
        watch.injectDataItem("wear:/file_manager/response/album/" + Md5Utils.hash("/Music/bare.mp3"),
                new DataMap().toBytes(), null);
        assertTrue(MainLooperWaits.until(() -> result.done));
        assertNull(result.bitmap);
    }

    /** Loads the album's art as a music row does, into a 40x30 target. */
    private Result load(String albumPath) {
        Result result = new Result();
        Glide.with(app).load(new AlbumKey(albumPath)).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true).into(result);
        return result;
    }

    private MessageProto.MessageData requestFor(String albumPath) {
        MessageProto.MessageData[] found = new MessageProto.MessageData[1];
        assertTrue(MainLooperWaits.until(() -> {
            for (MessageProto.MessageData message : watch.getMessages()) {
                if ("/file_manager/request/album".equals(message.getPath())
                        && new String(message.getPayload(), "UTF-8").contains(albumPath)) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    /** The watch's answer: the album's response item with the picture as asset "object". */
    private void respond(String albumPath, byte[] picture) throws Exception {
        String assetId = AssetService.hashBytes(picture);
        DataMap map = new DataMap();
        map.putAsset("object", Asset.createFromRef(assetId));
        watch.injectDataItem("wear:/file_manager/response/album/" + Md5Utils.hash(albumPath), map.toBytes(),
                Collections.singletonMap("object", assetId));
        watch.sendAsset(assetId, picture);
    }

    private static byte[] picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.setHasAlpha(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static class Result extends SimpleTarget<Bitmap> {
        volatile boolean done;
        volatile Bitmap bitmap;

        Result() {
            super(40, 30);
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
            bitmap = resource;
            done = true;
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            done = true;
        }
    }
}
