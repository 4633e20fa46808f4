package companion.misc;

/**
 * Whether a calendar sync was asked for (after the watch's edits) and not yet done by the
 * item-writing sync.
 */
public class SyncState {
    private static volatile boolean sPending;

    public static void markSyncRequested() {
        sPending = true;
    }

    public static boolean isSyncPending() {
        return sPending;
    }

    public static void clearSyncPending() {
        sPending = false;
    }
}
