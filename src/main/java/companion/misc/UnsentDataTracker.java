package companion.misc;

/**
 * Whether the health store holds rows not yet pushed to the fitness server.
 */
public final class UnsentDataTracker {

    private UnsentDataTracker() {
    }

    /**
     * True when a section or a summary with a positive time has a flag other than 2 (synced).
     */
    public static boolean hasUnsentData() {
        SportDataSource store = SportDataSourceProvider.get();
        // isSyncing looks at the section table, isEnabled at the summary table.
        return store.isSyncing() || store.isEnabled();
    }
}
