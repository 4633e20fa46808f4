/*
 * A network dispatch strategy for the phone. It builds a report URL whose query parameters
 * describe the device, the app and the OS, checks that a network is connected, and creates writers
 * that send a batch of payloads as newline-separated text in one HTTP request body. Calls to a
 * writer must follow a fixed order: beginBatchArray opens the connection, emitPayloadObject is
 * called for each payload, endBatchArray flushes, and close reads the status and always
 * disconnects. An address set with updateLocation appears in every URL built after that call.
 */
package com.torsazo.log.strategy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.torsazo.log.util.Utils;
import com.torsazo.wear.util.DeviceIdUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class PhoneDispatchStrategy extends DispatchStrategy {

    private static final String DEV_URL = "https://dev.heartbeat.example/query";
    private static final String ONLINE_URL = "https://heartbeat.example/query";

    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 15000;
    /**
     * The connect and read timeouts apply to every connection opened through openConnection.
     */
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 20000;
    /**
     * Each payload ends with this separator, so the server receives one payload per line.
     */
    private static final String UPLOAD_LINE_SEP = "\n";

    /**
     * Cached channel; it stays null or empty until a lookup succeeds.
     */
    private String mChannel;
    private String mAddress = "";

    public PhoneDispatchStrategy(Context context) {
        super(context);
    }

    public void updateLocation(String address) {
        this.mAddress = address;
    }

    /**
     * Always starts from ONLINE_URL, and every value passes through doSafeUrlEncode. The user_id
     * and deviceid parameters both carry the same phone device id. For example,
     * getReportUrl("watch") ends with "&type=watch".
     */
    final String getReportUrl(String type) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(ONLINE_URL).append("?");
        strBuilder.append("user_id=").append(
                doSafeUrlEncode(DeviceIdUtil.getPhoneDeviceId(mContext)));
        strBuilder.append("&channel=")
                .append(doSafeUrlEncode(getChannel(mContext)));
        strBuilder.append("&net_state=").append(
                doSafeUrlEncode(""));
        strBuilder.append("&deviceid=").append(
                doSafeUrlEncode(DeviceIdUtil.getPhoneDeviceId(mContext)));
        strBuilder.append("&version=")
                .append(doSafeUrlEncode(getVersion(mContext)));
        strBuilder.append("&version_name=").append(
                doSafeUrlEncode(getVersionName(mContext)));
        strBuilder.append("&sys_version=").append(
                doSafeUrlEncode(Build.VERSION.RELEASE));
        strBuilder.append("&sys_model=")
                .append(doSafeUrlEncode(Build.MODEL));
        strBuilder.append("&address=")
                .append(doSafeUrlEncode(mAddress));
        strBuilder.append("&type=").append(doSafeUrlEncode(type));
        return strBuilder.toString();
    }

    private String getChannel(Context context) {
        // The lookup runs again on every call while the cache is empty. A missing entry leaves
        // mChannel null, and any exception, such as a null metaData bundle, sets it to "".
        if (TextUtils.isEmpty(mChannel)) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                Object channelId = appInfo.metaData.get("UMENG_CHANNEL");
                if (channelId != null) {
                    mChannel = channelId.toString();
                }
            } catch (Exception e) {
                mChannel = "";
            }
        }
        return mChannel;
    }

    private String getVersion(Context context) {
        String version = null;
        try {
            // Gives versionCode as a decimal string, or null when the package is not found.
            version = String.valueOf(context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private String getVersionName(Context context) {
        String version = null;
        try {
            // String.valueOf turns a null versionName into the text "null".
            version = String.valueOf(context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private static String doSafeUrlEncode(String s) {
        // Null or empty input is returned unchanged; other input is encoded as UTF-8 form data, so
        // a space becomes "+".
        if (!TextUtils.isEmpty(s)) {
            try {
                s = URLEncoder.encode(s, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return s;
    }

    @Override
    public boolean isEnable() {
        final ConnectivityManager cm = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network; the strategy counts
        // as enabled only while the active network is connected.
        final NetworkInfo network = cm.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            return true;
        }

        Utils.debug("...no network connectivity");
        return false;
    }

    @Override
    public BatchPayloadWriter createBatchWriter(Map<String, String> params) {
        // The params map is kept by reference and read only when beginBatchArray builds the URL.
        return new PhoneBatchPayloadWriter(params, this);
    }

    public static HttpURLConnection upload(String url) throws IOException {
        HttpURLConnection conn = openConnection(url);
        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        // Because setDoOutput is set, getOutputStream turns the default GET into a POST that
        // carries the batch body.
        conn.setDoOutput(true);
        return conn;
    }

    protected static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
        conn.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
        conn.setDoInput(true);
        return conn;
    }

    /**
     * A single-use writer: beginBatchArray opens a new connection, and close disconnects it.
     */
    static class PhoneBatchPayloadWriter extends BatchPayloadWriter {
        private Map<String, String> mParams;
        private HttpURLConnection mConnection;
        private PhoneDispatchStrategy mStrategy;
        private BufferedWriter mBufferedWriter;

        public PhoneBatchPayloadWriter(Map<String, String> params, PhoneDispatchStrategy strategy) {
            mParams = params;
            mStrategy = strategy;
        }

        @Override
        public BatchPayloadWriter beginBatchArray() throws IOException {
            final String url = mStrategy.getReportUrl("watch");
            if (TextUtils.isEmpty(url)) {
                throw new IOException("getUrl 不能为空");
            }

            StringBuilder strBuilder = new StringBuilder(url);
            if (mParams != null && mParams.size() > 0) {
                // append params
                for (Map.Entry<String, String> param : mParams.entrySet()) {
                    // These pairs are added as given, without doSafeUrlEncode, so keys and values
                    // must already be URL-safe.
                    strBuilder.append("&").append(param.getKey()).append("=").append(param.getValue());
                }
            }

            mConnection = upload(strBuilder.toString());
            // getOutputStream connects the socket. With no charset given, OutputStreamWriter uses
            // the platform default, which is UTF-8 on Android.
            mBufferedWriter = new BufferedWriter(new OutputStreamWriter(mConnection.getOutputStream()));
            return this;
        }

        @Override
        public boolean emitPayloadObject(String string) throws IOException {
            // This always returns true; a write error appears as an IOException.
            mBufferedWriter.write(string + UPLOAD_LINE_SEP);
            return true;
        }

        @Override
        public BatchPayloadWriter endBatchArray() throws IOException {
            // Flushing only pushes the buffered text into the stream; the request does not finish
            // until close reads the response.
            mBufferedWriter.flush();
            return this;
        }

        @Override
        public void close() throws IOException {
            try {
                // getResponseCode completes the request. For an error status, getInputStream
                // throws, so the body is replaced by the exception text.
                int code = mConnection.getResponseCode();
                String response;
                try {
                    response = Utils.readFully(mConnection.getInputStream());
                } catch (IOException e) {
                    response = "Could not read response body for rejected message: "
                            + e.toString();
                }

                // For example, 200 or 204 passes, while 404 or 500 raises UploadException with the
                // status, message and body.
                if (code >= 300) {
                    throw new UploadException(code, mConnection.getResponseMessage(), response);
                }
            } finally {
                // This runs even when an exception is thrown, so the connection is released on
                // every path.
                mConnection.disconnect();
                mBufferedWriter.close();
            }
        }
    }
}
