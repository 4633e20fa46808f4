package companion.misc;

import android.net.Uri;

import java.util.Map;

/** A stored data item: wear://node/path, its data and its assets by key. */
public interface DataItem {
    Uri getUri();

    byte[] getData();

    Map<String, Asset2> getAssets();
}
