package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.torsazo.android.wearable.Asset;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetServiceTest {
    private static final AppKey SYSTEM = AppKey.of("com.torsazo.companion", "ab12");

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void init() {
        AssetStorage.init(new NodeDatabaseHelper(context));
        AssetService.init(context);
    }

    @Test
    public void equalBytesAreStoredOnceUnderOneId() {
        String first = AssetService.getInstance().importBytes(SYSTEM, new byte[] {1, 2, 3});
        String second = AssetService.getInstance().importAsset(SYSTEM, Asset.createFromBytes(new byte[] {1, 2, 3}));

        assertEquals(first, second);
        File dir = new File(context.getFilesDir(), "assets/0");
        assertEquals(1, dir.listFiles().length);
        assertEquals(first + ".asset", dir.listFiles()[0].getName());
        assertEquals(Collections.singletonList(AssetKey.of(SYSTEM, first)),
                AssetStorage.getInstance().getAssetRecords());
    }

    @Test
    public void assetFromAFileDescriptorGetsItsSha1() throws Exception {
        File file = new File(context.getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("picture bytes".getBytes("UTF-8"));
        }
        Asset asset = Asset.createFromFd(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));

        String id = AssetService.getInstance().importAsset(SYSTEM, asset);

        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("picture bytes".getBytes("UTF-8"));
        assertEquals(Base64.encodeToString(sha1, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE), id);
        assertTrue(AssetService.getInstance().getFile(AssetKey.of(SYSTEM, id)).exists());
    }

    @Test
    public void collectGarbageRemovesOnlyTheKeysGiven() {
        AssetKey kept = AssetKey.of(SYSTEM, AssetService.getInstance().importBytes(SYSTEM, new byte[] {1}));
        AssetKey gone = AssetKey.of(SYSTEM, AssetService.getInstance().importBytes(SYSTEM, new byte[] {2}));

        Set<AssetKey> removed = AssetService.getInstance().collectGarbage(Collections.singleton(gone));

        assertEquals(Collections.singleton(gone), removed);
        assertFalse(AssetService.getInstance().getFile(kept) == null);
        assertEquals(null, AssetService.getInstance().getFile(gone));
        assertEquals(Collections.singletonList(kept), AssetStorage.getInstance().getAssetRecords());
    }
}
