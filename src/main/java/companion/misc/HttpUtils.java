package companion.misc;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 基于HttpURLConnection处理网络请求的类
 */
public class HttpUtils {

    /**
     * POST请求(octet-stream格式)
     *
     * @param url  URL地址
     * @param body 请求体
     * @return 成功，返回服务器返回的JSONObject；失败，返回null
     */
    public static JSONObject postRequest(String url, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("content-type", "application/octet-stream;charset=utf-8");
            // Separate 30 s limits for connect and for each read, so one call can block the
            // calling thread for a minute or more.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.connect();

            OutputStream os = conn.getOutputStream();
            // Write errors are swallowed here. They surface when reading the response code or
            // stream, and that exception yields null.
            writeBytes(os, body);

            int respCode = conn.getResponseCode();
            if (DebugConfig.enabled) {
                ChannelLog.info("HttpUtils", "response code: " + respCode);
            }
            // For status 400 and above getInputStream throws, so such responses end in the catch
            // block and return null.
            byte[] respBody = IoUtils.readBytes(conn.getInputStream());
            if (respCode == HttpURLConnection.HTTP_OK) {
                return new JSONObject(new String(respBody, "utf-8"));
            } else {
                if (DebugConfig.enabled) {
                    ChannelLog.warn("HttpUtils", "http post request failed," +
                            "url:" + url + " resp_code:" + respCode + " resp_body" + new String(respBody, "utf-8"));
                }
            }
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                ChannelLog.error("HttpUtils", "http post request failed,url:" + url, e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    private static void writeBytes(OutputStream os, byte[] bytes) {
        if (os == null || bytes == null) {
            return;
        }
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(os);
        try {
            bufferedOutputStream.write(bytes);
            bufferedOutputStream.flush();
        } catch (IOException e) {
            // do nothing
        } finally {
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }
}
