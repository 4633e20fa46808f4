package companion.misc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The bank cards' state against the card account service, kept as flags in the "ticpay"
 * preferences: whether the account must be checked, whether cards wait to be deleted from the
 * watch, whether the account agrees with the watch and whether the list must be uploaded. The
 * service calls run on a worker and answer on the main thread.
 */
public class AccountSync {
    private static final String PREFS_NAME = "ticpay";
    private static final String KEY_SYNC_REQUIRED = "sync_required";
    private static final String KEY_CARDS_TO_SYNC = "cards_to_sync";
    private static final String KEY_SYNCED = "synced";
    private static final String KEY_UPLOAD_REQUIRED = "upload_required";

    public static boolean needsSync(Context context) {
        return Prefs.get(context, PREFS_NAME, KEY_SYNC_REQUIRED, false);
    }

    public static void setSyncRequired(Context context, boolean required) {
        Prefs.put(context, PREFS_NAME, KEY_SYNC_REQUIRED, required);
    }

    public static boolean hasCardsToSync(Context context) {
        return Prefs.get(context, PREFS_NAME, KEY_CARDS_TO_SYNC, false);
    }

    public static void resetCards(Context context) {
        Prefs.put(context, PREFS_NAME, KEY_CARDS_TO_SYNC, false);
    }

    public static void setSynced(Context context, boolean synced) {
        Prefs.put(context, PREFS_NAME, KEY_SYNCED, synced);
    }

    public static void setUploadRequired(Context context, boolean required) {
        Prefs.put(context, PREFS_NAME, KEY_UPLOAD_REQUIRED, required);
    }

    /**
     * Asks whether the account's cards agree with the watch.
     */
    public static Subscription checkAccount(Context context, Action1 onResult, Action1 onError) {
        final String userId = AccountManager.getInstance(context).getUserId();
        return call(new Callable<AccountResult>() {
            @Override
            public AccountResult call() {
                return CardAccountService.checkAccount(userId);
            }
        }, onResult, onError);
    }

    /**
     * Uploads the watch's kept card list to the account.
     */
    public static Subscription fetchAccount(Context context, Action1 onResult, Action1 onError) {
        final String userId = AccountManager.getInstance(context).getUserId();
        return call(new Callable<AccountResult>() {
            @Override
            public AccountResult call() {
                List<String> aids = new ArrayList<>();
                List<CardInfo> cards = CardStore.loadCards();
                if (cards != null) {
                    for (CardInfo card : cards) {
                        aids.add(card.appId);
                    }
                }
                return CardAccountService.uploadCards(userId, aids);
            }
        }, onResult, onError);
    }

    @SuppressWarnings("unchecked")
    private static Subscription call(Callable<AccountResult> request, Action1 onResult, Action1 onError) {
        return Observable.fromCallable(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onResult, onError);
    }
}
