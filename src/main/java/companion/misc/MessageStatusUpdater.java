package companion.misc;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Writes the send status of a message into the SMS provider.
 */
public class MessageStatusUpdater {

    /**
     * Sets the message's "type" column: 2 sent, 5 failed, 6 queued. A null URI changes nothing.
     */
    public static void updateStatus(Context context, Uri uri, int type) {
        if (uri == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("type", type);
        context.getContentResolver().update(uri, values, null, null);
    }
}
