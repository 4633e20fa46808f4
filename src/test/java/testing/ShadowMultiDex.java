package testing;

import android.content.Context;
import android.support.multidex.MultiDex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * MultiDex.install does nothing under Robolectric: every class is on the test's class path, and
 * multidex 1.0.3 would try to extract dex files from the test's APK path. Applied to every test by
 * src/test/resources/robolectric.properties (shadows=).
 */
@Implements(MultiDex.class)
public class ShadowMultiDex {

    @Implementation
    protected static void install(Context context) {
    }
}
