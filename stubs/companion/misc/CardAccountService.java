package companion.misc;

import java.util.List;

/**
 * Stands in for the card account service that keeps which bank cards belong to the user's
 * account (AccountSync, CardManager.uploadCards; the tree names no address for it): a payment
 * stand-in that answers failure to every call, so the card list is taken as the TSM service gives
 * it.
 */
public class CardAccountService {

    /** Whether the account's cards agree with the watch. */
    public static AccountResult checkAccount(String userId) {
        return new AccountResult(false, false);
    }

    /** Hands the watch's card list (aids) to the account. */
    public static AccountResult uploadCards(String userId, List<String> aids) {
        return new AccountResult(false, false);
    }
}
