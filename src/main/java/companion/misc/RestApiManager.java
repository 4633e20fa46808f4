/*
 * Sends typed request beans through the application's shared Volley queue and turns each JSON
 * reply into the bean's declared result type. sendRequest reads method, URL, content type and body
 * from the bean, adds the appkey to GET URLs, builds an ApiRequest that parses the reply with
 * fastjson, and queues it. The application must have created its queue first. If the network is
 * unreachable, the callback gets an error at once and nothing is queued. unbindPayment goes
 * through the same path.
 */
package companion.misc;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.RequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.companion.payment.UnbindPaymentBean;

public class RestApiManager {

    /**
     * 通过HTTP异步发送请求
     *
     * @param activity Activity
     * @param request  HTTP请求
     * @param callback 响应回调
     */
    @SuppressWarnings("unchecked")
    public static <K extends RequestBean<T>, T> ApiRequest<T> sendRequest(Activity activity,
                                                                          final K request,
                                                                          final ApiRequest.ApiCallback<T> callback) {

        final RequestQueue requestQueue = CompanionApplication.getInstance().appRequestQueue;

        // An uninitialized queue throws instead of being reported through the callback, so it
        // cannot be mistaken for the offline case below.
        if (requestQueue == null) {
            throw new RuntimeException("RequestQueue is null, app not initialized!");
        }

        final Context context = CompanionApplication.getInstance();

        // Offline, the error reaches the callback synchronously with true as the second argument,
        // and null is returned because no request was created.
        if (!NetworkUtils2.isNetworkAvailable(context)) {
            if (callback != null) {
                callback.onError(new VolleyError(
                    context.getString(R.string.tips_network_unavailable)), true);
            }
            return null;
        }

        final int method = request.method();
        String url = request.url();
        final String contentType = request.contentType();
        final byte[] body = request.body();

        // Only GET carries the appkey in the query string: "/api" becomes "/api?appkey=K" and
        // "/api?x=1" becomes "/api?x=1&appkey=K". Other methods keep the URL unchanged.
        if (method == com.android.volley.Request.Method.GET) {
            if (url.contains("?")) {
                url += "&appkey=" + request.getAppkey();
            } else {
                url += "?appkey=" + request.getAppkey();
            }
        }

        if (LogManager2.isLoggable()) {
            LogManager2.logMessage("RestApiManager", "RestApiManager request:\n"
                + "\tmethod = " + method + "\n"
                + "\turl = " + url + "\n"
                + "\tcontentType = " + contentType + "\n"
                + "\tbody = " + (body != null ? new String(body) : "null"));
        }
        final String tmpUrl = url;
        ApiRequest<T> apiRequest = new ApiRequest<T>(activity, method, tmpUrl, contentType, body, callback) {

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                Response<T> r;
                try {
                    // Decodes with the charset from the response headers, which Volley defaults
                    // when none is given, then maps the text onto the bean's genericType. The
                    // unchecked cast relies on that type matching T.
                    String json = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                    if (LogManager2.isLoggable()) {
                        LogManager2.logMessage("RestApiManager", "response data = " + json);
                    }

                    T obj = (T) JSON.parseObject(json, request.genericType());

                    r = Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    r = Response.error(new VolleyError(e.getMessage()));
                }
                return r;
            }
        };

        requestQueue.add(apiRequest);
        return apiRequest;
    }

    /**
     * Closes password-free payment; sent like any other request.
     */
    public static ApiRequest<ResponseBean> unbindPayment(Activity activity, UnbindPaymentBean request,
                                                         ApiRequest.ApiCallback<ResponseBean> callback) {
        // Compiles only because UnbindPaymentBean is a RequestBean of ResponseBean, which ties the
        // bean to the callback type.
        return sendRequest(activity, request, callback);
    }
}
