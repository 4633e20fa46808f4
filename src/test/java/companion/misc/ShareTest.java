package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Link sharing through the default handler, and the share picture with its watch frame. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aLinkGoesToTheSystemChooserAsText() {
        // The provider ShareChooser has while the application sets none.
        ShareChooser.setShareProvider(new DefaultShareHandler());
        ShareChooser.initShare(app);
        ShareChooser.share(app, "https://example.com/run/1", "My run", "key", 0);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("My run", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.com/run/1"));
    }

    @Test
    public void aLinkWithoutTitleIsNotShared() {
        ShareChooser.setShareProvider(new DefaultShareHandler());
        ShareChooser.share(app, "https://example.com/run/1", "", "key", 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theSharePictureIsFramedByTheWatchModelsTemplate() {
        File file = ShareImageUtil.getShareImageFile(app);
        assertEquals(new File(app.getExternalCacheDir(), "share.jpg"), file);

        Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.WHITE);
        assertEquals(Color.rgb(200, 40, 40), framed("Lily", screen, file));
        assertEquals(Color.rgb(40, 160, 40), framed("lotus", screen, file));
        assertEquals(Color.rgb(40, 40, 200), framed("Ticwatch2", screen, file));
    }

    /** Frames the screen for the model and answers the frame's colour; the screen sits at (160, 300). */
    private int framed(String model, Bitmap screen, File file) {
        assertTrue(ShareImageUtil.addImageBackground(app, model, screen, file));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(720, saved.getWidth());
        assertEquals(1000, saved.getHeight());
        assertEquals(Color.WHITE, near(saved.getPixel(360, 500)));
        return near(saved.getPixel(10, 10));
    }

    /** The colour with JPEG's small shifts rounded away (each channel to a multiple of 20, 255 kept). */
    private static int near(int color) {
        return Color.rgb(round(Color.red(color)), round(Color.green(color)), round(Color.blue(color)));
    }

    private static int round(int channel) {
        return channel > 245 ? 255 : Math.round(channel / 20f) * 20;
    }
}
