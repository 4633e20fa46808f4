/*
 * Copies plain text to the system clipboard under a label, using a default label when none is
 * given.
 */
package companion.misc;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

public class ClipboardHelper {

    private static final String DEFAULT_TAG = "TicWearClipboard";

    /**
     * Passes DEFAULT_TAG as the clip label.
     */
    public static boolean copyToClipboard(Context context, String src) {
        return copyToClipboard(context, DEFAULT_TAG, src);
    }

    public static boolean copyToClipboard(Context context, String tag, String src) {
        // Null or empty text returns false without touching the clipboard, while an empty tag
        // falls back to the default instead of failing.
        if (TextUtils.isEmpty(src)) {
            return false;
        }

        if (TextUtils.isEmpty(tag)) {
            tag = DEFAULT_TAG;
        }

        ClipboardManager manager =
            (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(tag, src);
        manager.setPrimaryClip(clipData);

        return true;
    }
}
