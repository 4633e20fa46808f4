package companion.misc;

/**
 * The card account service's answer: whether the call succeeded and whether the account's cards
 * agree with the watch.
 */
public class AccountResult {
    private final boolean success;
    private final boolean synced;

    public AccountResult(boolean success, boolean synced) {
        this.success = success;
        this.synced = synced;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isSynced() {
        return synced;
    }

    @Override
    public String toString() {
        return "AccountResult{success=" + success + ", synced=" + synced + "}";
    }
}
