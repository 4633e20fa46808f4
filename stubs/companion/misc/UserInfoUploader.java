package companion.misc;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the speech SDK's upload of the user's contacts and apps to the recognition server,
 * which recognizes them as vocabulary: each list is posted as a JSON array to
 * Recognizer.SERVER/v1/user_info?type=contacts|apps (the stand-in standin.RecognitionServerStandIn),
 * under the app's package name, one upload at a time on the uploader's own thread. release() drops
 * the uploads not yet sent.
 */
public class UserInfoUploader {
    private static final String TAG = "[SpeechSDK]UserInfoUploader";

    private final String client;
    private final ExecutorService uploads = Executors.newSingleThreadExecutor(new NamedThreadFactory("upload", 10));

    public UserInfoUploader(Context context) {
        client = context.getPackageName();
    }

    public void updateContacts(String[] contacts) {
        upload("contacts", contacts);
    }

    public void updateApps(String[] apps) {
        upload("apps", apps);
    }

    public void release() {
        uploads.shutdownNow();
    }

    private void upload(final String type, String[] list) {
        if (uploads.isShutdown()) {
            return;
        }
        final byte[] body = JSON.toJSONBytes(list == null ? new String[0] : list.clone());
        uploads.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection)
                            new URL(Recognizer.SERVER + "/v1/user_info?type=" + type).openConnection();
                    try {
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(10000);
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("X-Client", client);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body);
                        }
                        if (connection.getResponseCode() != 200) {
                            throw new IOException("server answered " + connection.getResponseCode());
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    SpeechLog.info(TAG, "upload of " + type + " failed", e);
                }
            }
        });
    }
}
