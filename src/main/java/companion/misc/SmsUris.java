package companion.misc;

import android.net.Uri;

/**
 * The content URIs of the SMS inbox and of the app's own quick-reply presets.
 */
public class SmsUris {

    /** The system SMS inbox. */
    public static final Uri SMS_URI = Uri.parse("content://sms/inbox");

    /** The quick-reply presets that SmsContentProvider serves. */
    public static class QuickMessages {

        public static final Uri CONTENT_URI =
                Uri.parse("content://com.torsazo.companion.sms/quickmessages");

        public static Uri buildItemUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }

        public static Uri buildOrderUri(String id) {
            return CONTENT_URI.buildUpon().appendPath("updateorder").appendPath(id).build();
        }

        /** The last path segment of an item or order URI: the preset's id. */
        public static String extractId(Uri uri) {
            return uri.getLastPathSegment();
        }
    }
}
