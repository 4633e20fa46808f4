/*
 * Sends diagnostics to remote endpoints in three ways: uploadFile posts a local file with the
 * device query string, sendLog posts text on a pooled background thread and reports success
 * through a callback, and uploadFeedback zips the external feedback folder in a background task
 * and shows a toast for the result. buildQueryUrl supplies the shared query parameters, each value
 * passed through urlEncode. The stored context is used for device ids, resources and toasts.
 */
package companion.misc;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.torsazo.companion.R;
import com.torsazo.wear.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Uploads log files, log text and feedback archives to the server.
 */
public class LogUploader {

    /**
     * Formats as two-digit year, month, day, hour, minute and second with no separators, so each
     * timestamp is twelve digits; one formatter is shared by all instances.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());

    public interface UploadCallback {
        void onResult(boolean success);
    }

    /**
     * Returned when zipping fails; as it is not 200, onUploadResult treats it as a failure.
     */
    public static final Integer NO_CODE = -1;
    final Context context;

    protected LogUploader(Context context) {
        this.context = context;
    }

    /**
     * Build the file name for upload.
     *
     * @param base           file base name.
     * @param withTimestamp  if attach a timestamp after the name.
     * @param withDeviceName if attach a device id after the name.
     * @return file name.
     */
    public String buildFileName(final String base, boolean withTimestamp,
                                boolean withDeviceName) {
        if (base == null) {
            Log.w("LogUploader", "Given base name is null!");
            return null;
        }
        Pair<String, String> baseExt = FileUtil.splitExtension(base);
        if (baseExt == null) {
            return null;
        }
        // Suffixes go between the base part and the extension part: with both flags set, a base
        // split into name and ext becomes name-timestamp-deviceid followed by ext, so the
        // extension stays last.
        String name = baseExt.first;
        String ext = baseExt.second;
        if (withTimestamp) {
            name += String.format("-%s", timestampFormat.format(new Date()));
        }
        if (withDeviceName) {
            name += String.format("-%s", DeviceIdProvider.getDeviceId(context));
        }
        return name + ext;
    }

    /**
     * Send the local file and save it as targetName at the server.
     */
    public HttpResponse uploadFile(File file, String type, String targetName) {
        Logger2.i("LogUploader", String.format(
                "Upload file, src = %s, targetName = %s, size = %d",
                file.getAbsolutePath(), targetName, file.length()));

        // The base query already ends with type=file, so the target name is added after an
        // ampersand and encoded; the result is whatever postFile returns, null on failure.
        String url = buildQueryUrl("file");
        url = String.format("%s&filename=%s", url, urlEncode(targetName));
        return postFile(url, file);
    }

    /**
     * Post a file to the server.
     */
    public HttpResponse postFile(String url, File file) {
        // Declared outside the try so finally can close the stream on every path, including after
        // a successful send.
        FileInputStream in = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            in = new FileInputStream(file);
            InputStreamEntity entity = new InputStreamEntity(in, file.length());
            httpPost.setEntity(entity);
            HttpParams params = new BasicHttpParams();
            // Thirty seconds to connect and 300 seconds between reads on the socket.
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 300000);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse response = httpClient.execute(httpPost);
            // A status other than 200 is only logged; the response is still returned, so callers
            // must check the status themselves.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Logger2.e("LogUploader", "Failed to send log file with status " + response.getStatusLine().getStatusCode());
            }
            Logger2.i("LogUploader", "Finished uploading log");
            return response;
        } catch (FileNotFoundException e) {
            Logger2.w("LogUploader", "Failed to send log file", e);
        } catch (ClientProtocolException e) {
            Logger2.w("LogUploader", "Failed to send log file", e);
        } catch (IOException e) {
            Logger2.e("LogUploader", e.getMessage());
            Logger2.w("LogUploader", "Failed to send log file", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger2.w("LogUploader", "Failed to close log file", e);
                }
            }
        }
        // Reached only after an exception: a missing file, a protocol error or an I/O error all
        // yield null.
        return null;
    }

    public void uploadFeedback() {
        // A missing folder or a path that is not a directory makes listFiles return null, and an
        // empty folder gives no files; in both cases nothing is uploaded and no toast is shown.
        File file = new File(Environment.getExternalStorageDirectory(), "feedback");

        File[] fileArr = file.listFiles();
        if (fileArr != null && fileArr.length > 0) {
            // The anonymous subclass overrides the result hooks to show toasts; they run from
            // onPostExecute, which AsyncTask calls on the main thread, so uploadFeedback should be
            // called from the main thread as AsyncTask requires.
            new FeedbackUploadTask(fileArr, "feedback.zip") {

                @Override
                protected void onUploadSucceeded() {
                    Toast.makeText(
                            context,
                            context.getResources().getString(
                                    R.string.feedback_success),
                            Toast.LENGTH_SHORT).show();
                    Log.v("LogUploader", "upload success");
                }

                @Override
                protected void onUploadFailed(Integer code) {
                    Toast.makeText(
                            context,
                            context.getResources().getString(
                                    R.string.feedback_fail),
                            Toast.LENGTH_SHORT).show();
                }
            }.execute();
        }
    }

    /**
     * Runs zip and upload in doInBackground, then maps the status code to the success or failure
     * hook on the main thread. It is an inner class, so subclasses can use the outer context.
     */
    class FeedbackUploadTask extends AsyncTask<Void, Void, Integer> {
        private File[] files;
        private String fileName;

        public FeedbackUploadTask(File[] files, String fileName) {
            this.files = files;
            this.fileName = fileName;
        }

        protected Integer upload(Void... params) {
            Integer ret;
            // Any zip left from an earlier run is deleted first so ZipUtil writes a fresh archive
            // at the same path.
            File zipFile = new File(Environment.getExternalStorageDirectory(), fileName);
            if (zipFile.exists()) {
                zipFile.delete();
            }
            try {
                // A compression failure is logged and the upload below is skipped, so the task
                // reports failure.
                ZipUtil.zip(files, zipFile);
            } catch (Exception e) {
                e.printStackTrace();
                LogManager2.logMessage("LogUploader", "compress fail");
                return NO_CODE;
            }

            String url = "https://feedbackhub.watchmaker.example/rest/feedbacks";
            ret = HttpUploader.upload(url, zipFile);

            return ret;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return this.upload(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            this.onUploadResult(result);
        }

        /**
         * Only status 200 counts as success; any other code, NO_CODE included, goes to
         * onUploadFailed.
         */
        protected void onUploadResult(Integer code) {
            super.onPostExecute(code);
            if (code == 200) {
                onUploadSucceeded();
            } else {
                onUploadFailed(code);
            }
        }

        protected void onUploadFailed(Integer code) {
            Log.w("LogUploader", "Uploading failed, code: " + code);
        }

        protected void onUploadSucceeded() {
            Log.d("LogUploader", "Uploading successfully!");
        }
    }

    private String buildQueryUrl(String type) {
        StringBuilder builder = new StringBuilder();
        // Every value is URL-encoded; user_id and deviceid both carry the device id, net_state is
        // always empty, and address is empty when there is no location.
        builder.append("https://heartbeat.watchmaker.example/query").append("?");
        builder.append("user_id=").append(urlEncode(DeviceIdProvider.getDeviceId(context)));
        builder.append("&channel=").append(urlEncode(AppInfo.getUmengChannel()));
        builder.append("&net_state=").append(urlEncode(""));
        builder.append("&deviceid=").append(urlEncode(DeviceIdProvider.getDeviceId(context)));
        builder.append("&version=").append(urlEncode(AppInfo.getVersionCode()));
        builder.append("&version_name=").append(urlEncode(AppInfo.getVersionName()));
        builder.append("&sys_version=").append(urlEncode(Build.VERSION.RELEASE));
        builder.append("&sys_model=").append(urlEncode(Build.MODEL));
        LocationService2.LocationValue location = LocationService2.getInstance().getLocation();
        builder.append("&address=").append(urlEncode(location == null ? "" : location.getAddress()));
        // type is appended last, so the URL ends with the type parameter and callers may append
        // more after an ampersand.
        builder.append("&type=").append(urlEncode(type));
        return builder.toString();
    }


    public void sendLog(final String content, final UploadCallback callback) {
        // Posts content as UTF-8 plain text to the query URL with type watch on
        // AsyncTask.THREAD_POOL_EXECUTOR, so sends can run in parallel; callback, if not null,
        // gets true only when the status is 200.
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                return send(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                this.onSent(result);
            }

            protected Integer send(Void... args) {
                Integer ret = null;
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost post = new HttpPost(buildQueryUrl("watch"));
                    post.addHeader("Content-Type", "text/plain; charset=utf-8");
                    StringEntity entity;
                    entity = new StringEntity(content, "utf-8");
                    post.setEntity(entity);
                    HttpParams params = post.getParams();
                    // Five seconds to connect and ten seconds between reads, set on the request's
                    // own parameters.
                    HttpConnectionParams.setConnectionTimeout(params, 5000);
                    HttpConnectionParams.setSoTimeout(params, 10000);
                    HttpResponse response = null;
                    try {
                        response = httpClient.execute(post);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // An I/O failure leaves response null, so ret is still null and onSent reports
                    // false.
                    if (response == null) {
                        return ret;
                    }

                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine == null) {
                        return ret;
                    }

                    // The status code is kept even when the body is missing or cannot be consumed.
                    ret = statusLine.getStatusCode();
                    HttpEntity responseEntity = response.getEntity();
                    if (responseEntity == null) {
                        return ret;
                    }

                    try {
                        // Consuming the entity reads it to its end so the client can release the
                        // connection; the body itself is not used.
                        responseEntity.consumeContent();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }

                return ret;
            }

            protected void onSent(Integer code) {
                super.onPostExecute(code);
                // Null, as returned on a failed request, and any code other than 200 both give
                // false.
                boolean ok = code != null && code == 200;
                if (callback != null) {
                    callback.onResult(ok);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Encodes with UTF-8 form encoding, so a space becomes + and a slash becomes %2F; null and
     * empty strings are returned unchanged.
     */
    public static String urlEncode(String str) {
        String result = str;
        try {
            if (!TextUtils.isEmpty(str)) {
                str = URLEncoder.encode(str, "utf-8");
                result = str;
            }
        } catch (UnsupportedEncodingException e) {
            // utf-8 is always supported; the input is returned unchanged otherwise
        }
        return result;
    }
}
