/*
 * Runs a recurring cleanup of stored assets on a Handler bound to the looper of the thread that
 * loads this class. The first run comes 60 seconds after schedule, and each run posts the next one
 * an hour (3,600,000 ms) later until cancel removes it. A run keeps every asset referenced by a
 * non-deleted data item and hands the rest of DataItemService's pending assets to AssetService for
 * removal. It then asks AssetTransport to resend pending transfers.
 */
package companion.misc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GcHandler extends Handler {
    private static GcHandler sInstance = new GcHandler();

    private static long sInterval = 3600000L;

    private static Runnable sRunnable = new Runnable() {

        @Override
        public void run() {
            GcHandler.runGc();
            // Start next job
            sInstance.postDelayed(this, sInterval);
        }
    };

    public static void schedule() {
        // Fire a gc job after 60 secs
        sInstance.postDelayed(sRunnable, 60000L);
    }

    /**
     * Stops the chain (the node service is going away).
     */
    public static void cancel() {
        sInstance.removeCallbacks(sRunnable);
    }

    /**
     * cancel only reaches the current instance, so a run already posted on the old handler still
     * fires after this swap and then keeps posting to the new one.
     */
    public static void reset() {
        sInstance = new GcHandler();
    }

    private static void runGc() {
        List<AssetKey> retainedAssets = collectRetainedAssets();
        List<AssetKey> existingAssets = DataItemService.getInstance().getPendingAssets();
        Set<AssetKey> removeAssets = new HashSet<>();
        removeAssets.addAll(existingAssets);
        // Set difference relies on AssetKey equality: with pending {A, B, C} and retained {B}, A
        // and C are removed.
        removeAssets.removeAll(retainedAssets);

        Logger2.log("GcHandler", "exist asset refs: " + existingAssets
                + ", retain asset refs: " + retainedAssets + ", remove asset refs: "
                + removeAssets);

        AssetService.getInstance().collectGarbage(removeAssets);

        AssetTransport.getInstance().resendPending();
    }

    private static List<AssetKey> collectRetainedAssets() {
        final List<AssetKey> retainedAssets = new ArrayList<>();

        final List<DataItem2> dataItems = DataItemService.getInstance().listDataItems();
        for (DataItem2 item : dataItems) {
            if (!item.deleted) {
                final Map<String, Asset2> fields = item.content.getAssets();
                for (String key : fields.keySet()) {
                    retainedAssets.add(new AssetKey(item.appKey, fields.get(key)));
                }
            }
        }

        return retainedAssets;
    }
}
