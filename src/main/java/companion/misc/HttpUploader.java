package companion.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one file as the body of a request.
 */
public class HttpUploader {
    private static final String TAG = "HttpUploader";

    /**
     * POSTs file to url (application/octet-stream) and gives the HTTP status of the answer, or
     * LogUploader.NO_CODE when the file cannot be read or no answer comes.
     */
    public static Integer upload(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(300000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(file.length());
            InputStream in = new FileInputStream(file);
            OutputStream out = null;
            try {
                out = connection.getOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            Logger2.i(TAG, "Uploaded %s to %s: %d", file, url, code);
            return code;
        } catch (IOException e) {
            Logger2.w(TAG, "Failed to upload %s", e, file);
            return LogUploader.NO_CODE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
