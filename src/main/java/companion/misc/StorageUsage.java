package companion.misc;

/**
 * The watch's music storage in bytes, as the watch reports it; not valid until a report came.
 */
public class StorageUsage {
    public boolean valid;
    public long total;
    public long used;

    public StorageUsage() {
    }

    public StorageUsage(boolean valid, long total, long used) {
        this.valid = valid;
        this.total = total;
        this.used = used;
    }
}
