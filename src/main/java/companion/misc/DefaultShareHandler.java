package companion.misc;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * The share handler ShareChooser starts with, until the application sets its own: shares the title
 * and the URL as plain text through the system chooser.
 */
public class DefaultShareHandler implements ShareHandler {

    @Override
    public void initShare(Context context) {
        // The system chooser needs no set-up.
    }

    @Override
    public void share(Context context, String url, String title, String appKey, int shareTaget) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, title + " " + url);
        Intent chooser = Intent.createChooser(send, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
