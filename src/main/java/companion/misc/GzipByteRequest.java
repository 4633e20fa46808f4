/*
 * Issues a Volley request with a JSON string body and hands the raw response bytes to the
 * listener. It asks for gzip encoding and the app's language in its headers, and keeps a cache
 * entry that Volley parses from the response headers.
 */
package companion.misc;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.util.HashMap;
import java.util.Map;

public class GzipByteRequest extends JsonRequest<byte[]> {

    private static String acceptEncoding = "gzip";

    public GzipByteRequest(
            int method,
            String url,
            String requestBody,
            Response.Listener<byte[]> listener,
            Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    /**
     * A non-empty body is returned as is, with a cache entry from HttpHeaderParser so Volley can
     * cache it as its headers allow.
     */
    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // A missing or empty body is a parse error for the error listener.
        if (response.data != null && response.data.length > 0) {
            return Response.success(
                    response.data,
                    HttpHeaderParser.parseCacheHeaders(response));
        }

        return Response.error(new ParseError(response));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Builds a new map on each call; these two headers are all this request adds.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Encoding", acceptEncoding);
        headers.put("Accept-Language", LocaleHelper.getAcceptLanguage());
        return headers;
    }
}
