/*
 * Hands out increasing ids in blocks of 1000, persisting only the start of the next block in
 * shared preferences, so ids keep rising across restarts with one write per block rather than per
 * id.
 */
package companion.misc;

import android.content.Context;
import android.content.SharedPreferences;

class BlockIdAllocator {
    private static final long BLOCK_SIZE = 1000;
    private long blockBase = 0;
    /**
     * Starting at BLOCK_SIZE forces the first nextId call to load a block from preferences.
     */
    private long offset = BLOCK_SIZE;

    private SharedPreferences prefs;

    public BlockIdAllocator(Context context) {
        prefs = context.getSharedPreferences("torsazo_wearable_data", Context.MODE_PRIVATE);
    }

    public long nextId() {
        synchronized ("nextBlockId") {
            // Example: a stored 1000 gives blockBase 1000, stores 2000, and the next 1000 calls
            // return 1001 through 2000; ids unused at shutdown are skipped, not reused.
            if (offset >= BLOCK_SIZE) {
                blockBase = prefs.getLong("nextBlockId", BLOCK_SIZE);
                offset = 0;
                prefs.edit().putLong("nextBlockId", blockBase + BLOCK_SIZE).apply();
            }
            ++offset;
            return blockBase + offset;
        }
    }

    /**
     * Moves the allocator past an id seen elsewhere: value 2500 sets blockBase 2000 and offset
     * 500, stores 3000, and the next id is 2501. A value at or below the current position changes
     * nothing.
     */
    public void reserveUpTo(long value) {
        synchronized ("nextBlockId") {
            // With the block used up, the next id would come from the stored value, so that is
            // compared too.
            long current = offset >= BLOCK_SIZE
                    ? Math.max(blockBase + offset, prefs.getLong("nextBlockId", BLOCK_SIZE))
                    : blockBase + offset;
            if (value > current) {
                blockBase = (value / BLOCK_SIZE) * BLOCK_SIZE;
                offset = value - blockBase;
                prefs.edit().putLong("nextBlockId", blockBase + BLOCK_SIZE).apply();
            }
        }
    }
}
