/*
 * A MusicItem copy that also carries a StorageState; equality still comes from MusicItem and
 * ignores storage.
 */
package companion.misc;

import android.support.annotation.NonNull;

import com.torsazo.companion.music.pojo.StorageState;

public class StorageMusicItem extends MusicItem {
    public StorageState storage;

    public StorageMusicItem(@NonNull MusicItem other, @NonNull StorageState state) {
        super(other);
        storage = state;
    }
}
