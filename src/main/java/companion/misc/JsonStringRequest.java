/*
 * Sends a JSON string body with Volley and delivers the response body as a String. Unlike
 * GzipByteRequest it sends only an Accept-Language header and gives no cache entry.
 */
package companion.misc;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;

import java.util.HashMap;
import java.util.Map;

public class JsonStringRequest extends JsonRequest<String> {

    public JsonStringRequest(
            int method,
            String url,
            String requestBody,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        if (response.data != null && response.data.length > 0) {
            // The bytes are decoded with the platform default charset; the null cache entry means
            // Volley does not cache this response.
            return Response.success(new String(response.data), null);
        }

        // A missing or empty body is a parse error for the error listener.
        return Response.error(new ParseError(response));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", LocaleHelper.getAcceptLanguage());
        return headers;
    }

}
