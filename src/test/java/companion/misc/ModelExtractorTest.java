package companion.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelExtractorTest {
    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    @Test
    public void vadconfigUnpacksOnceIntoTheWorkFolder() throws Exception {
        String dir = work.getRoot() + "/vadconfig";
        assertTrue(ModelExtractor.extract(RuntimeEnvironment.getApplication(), Res.ModelType.vadconfig, dir));
        assertTrue(new File(dir, "vad.conf").isFile());
        // Up to date: nothing to unpack, nothing to reload.
        assertFalse(ModelExtractor.extract(RuntimeEnvironment.getApplication(), Res.ModelType.vadconfig, dir));
    }

    @Test(expected = IOException.class)
    public void missingArchiveThrows() throws Exception {
        // The framework's assets hold none of the app's archives.
        ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        ModelExtractor.extract(context, Res.ModelType.model, work.getRoot() + "/torsazo_recognizer");
    }
}
