/*
 * Wraps an album path as the model key for album image loading.
 */
package companion.misc;

public class AlbumKey {
    public final String albumPath;

    public AlbumKey(String path) {
        albumPath = path;
    }
}
