/*
 * Serves a raw resource, looked up by name, as a pipe. The package searched is packageName, or
 * defaultPackage when packageName is null. The name is resolved with getIdentifier, and a name
 * that is not found becomes an IOException. A found resource is streamed through PipeWrapper.
 */
package companion.misc;

import android.content.res.Resources;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class RawResourceDataSource extends DataSource {
    private final String packageName;
    private final String resName;
    private final String defaultPackage;
    private final Resources resources;

    public RawResourceDataSource(Resources resources, String defaultPackageName, String packageName, String resName) {
        this.resName = resName;
        this.packageName = packageName;
        this.defaultPackage = defaultPackageName;
        this.resources = resources;
    }

    private InputStream openRawStream() throws IOException {
        // For example, with packageName null and defaultPackage "a.b", the resource is looked up
        // in "a.b".
        String apkPackageName = packageName != null ? packageName : defaultPackage;
        int watchResId = resources.getIdentifier(
                resName, "raw", apkPackageName);
        // getIdentifier returns 0 when nothing matches; throwing here gives the caller an
        // IOException that names the resource and the package.
        if (watchResId == 0) {
            throw new IOException(
                    "raw resource load Failed " + resName + " in package " + apkPackageName);
        }
        return resources.openRawResource(watchResId);
    }

    public ParcelFileDescriptor openPipe() throws IOException {
        InputStream inputStream = openRawStream();
        PipeWrapper pipeWrapper = new PipeWrapper(inputStream);
        return pipeWrapper.getReadSide();
    }
}
