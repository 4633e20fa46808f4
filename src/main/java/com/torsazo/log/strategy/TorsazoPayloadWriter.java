/*
 * Collects log lines for one batch and uploads them in a single HTTP POST. A caller calls
 * beginBatchArray for an empty buffer, then emitPayloadObject for each line, then endBatchArray.
 * endBatchArray turns the buffer into bytes through buildBody, gzips them, posts them to
 * getServerUrl and clears the buffer. Subclasses supply the URL and may replace the default UTF-8
 * body. The post blocks the calling thread until the response arrives or an OkHttp timeout fires.
 */
package com.torsazo.log.strategy;

import android.os.SystemClock;
import android.text.TextUtils;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import companion.misc.Logger3;

public abstract class TorsazoPayloadWriter extends BatchPayloadWriter {
    private static final String TAG = "LogSDK";

    private final OkHttpClient mHttpClient;
    /**
     * Non-null only between beginBatchArray and endBatchArray. Calling emit or end outside that
     * window throws NullPointerException.
     */
    private StringBuilder mContent;

    public TorsazoPayloadWriter() {
        this(0);
    }

    public TorsazoPayloadWriter(int retryTimes) {
        Logger3.d(TAG, "Create TorsazoPayloadWriter for %dth retry", retryTimes);
        mHttpClient = new OkHttpClient();
        mHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
        mHttpClient.setWriteTimeout(60, TimeUnit.SECONDS);
        mHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
    }

    protected byte[] buildBody(String data) {
        byte[] body;

        try {
            // Falls back to the platform default charset only if UTF-8 is reported unsupported.
            body = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            body = data.getBytes();
        }

        return body;
    }

    @Override
    public BatchPayloadWriter beginBatchArray() throws IOException {
        Logger3.i(TAG, "beginBatchArray()");
        mContent = new StringBuilder();
        return this;
    }

    @Override
    public boolean emitPayloadObject(String payload) throws IOException {
        // Null or empty payloads are dropped, and every other payload becomes one
        // newline-terminated line, so 'a' then 'b' gives 'a\nb\n'.
        if (!TextUtils.isEmpty(payload)) {
            mContent.append(payload).append('\n');
        }
        return true;
    }

    @Override
    public BatchPayloadWriter endBatchArray() throws IOException {
        Logger3.i(TAG, "endBatchArray()");

        byte[] body = buildBody(mContent.toString());
        Logger3.d(TAG, "size before compression %d", body.length);
        body = compress(body);
        Logger3.d(TAG, "size after compression %d", body.length);

        final String url = getServerUrl();
        Logger3.d(TAG, "Send request to %s with %d bytes", url, body.length);

        long startTime = SystemClock.elapsedRealtime();
        // The Content-Encoding header marks the text/plain body as gzip, matching the bytes
        // compressed above.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Encoding", "gzip")
                .post(RequestBody.create(MediaType.parse("text/plain;charset=UTF-8"), body))
                .build();
        // A connection failure or timeout throws IOException here, before mContent is cleared.
        Response response = mHttpClient.newCall(request).execute();
        float time = (SystemClock.elapsedRealtime() - startTime) / 1000.f;

        Logger3.d(TAG, "upload log response (took %.2fs, %.2fkB/s): " + response,
                time, (float) body.length / 1024 / time);
        response.body().close();

        // After this, the next batch needs a fresh beginBatchArray.
        mContent = null;
        return this;
    }

    protected abstract String getServerUrl();

    @Override
    public void close() throws IOException {
        Logger3.i(TAG, "close()");
    }

    /**
     * close() writes the GZIP trailer and flushes, so toByteArray must come after it or the output
     * would be truncated. The buffer is presized to the input length.
     */
    public static byte[] compress(byte[] in) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(in.length);
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        gzipOutputStream.write(in);
        gzipOutputStream.close();

        byte[] result = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        return result;
    }
}
