package companion.misc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;

public class RecordFileUtils {

    public static final String recordDir = new File(
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/voice_recorder").
            getAbsolutePath();

    public static String getExtension(String fileName) {
        int dotPosition = fileName.lastIndexOf('.');
        // A dot at index 0 counts as no extension, so ".hidden" gives "". The returned extension
        // keeps its dot, so "a.mp3" gives ".mp3".
        if (dotPosition > 0) {
            return fileName.substring(dotPosition);
        } else {
            return "";
        }
    }

    public static String getBaseName(String name) {
        int dotPosition = name.lastIndexOf('.');
        // Mirrors getExtension: "a.mp3" gives "a", and ".hidden" comes back whole.
        if (dotPosition > 0) {
            return name.substring(0, dotPosition);
        } else {
            return name;
        }
    }

    public static String getMimeType(String url) {
        String type = null;
        int lastDot = url.lastIndexOf('.');
        // Unlike the name helpers, a leading dot still counts here, and the extension is
        // lower-cased before the lookup.
        if (lastDot == -1) {
            type = "*/*";
        } else {
            String extension = url.substring(lastDot + 1, url.length()).toLowerCase();
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (extension.equals("mtz")) {
                type = "application/miui-mtz";
            }
            if (type == null) {
                type = "*/*";
            }
        }
        return type;
    }


    /**
     * call system api to share a file
     */
    public static void shareFiles(Context context, ArrayList<File> files) {
        // An empty list starts nothing.
        if (files.isEmpty()) {
            return;
        }

        String contentType = null;

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File i : files) {
            uris.add(Uri.fromFile(i));
            String curr = RecordFileUtils.getMimeType(i.getAbsolutePath());
            if (contentType == null) {
                contentType = curr;
            } else {
                if (!contentType.endsWith(curr)) {
                    contentType = "*/*";
                }
            }
        }

        Intent intent = new Intent();
        // One file is sent with ACTION_SEND and a single stream; several files use
        // ACTION_SEND_MULTIPLE with the URI list.
        if (files.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            Uri uri = uris.get(0);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(contentType);
        context.startActivity(intent);
    }
}
