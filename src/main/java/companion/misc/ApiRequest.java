package companion.misc;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

/**
 * Volley request with a ready body. Its callback's flag is false only when the activity the
 * request was made for is finishing or gone by the time the reply arrives.
 */
public abstract class ApiRequest<T> extends Request<T> {

    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    private final WeakReference<Activity> activityRef;
    private final boolean hasActivity;
    private final String contentType;
    private final byte[] body;
    private final ApiCallback<T> callback;

    public ApiRequest(Activity activity, int method, String url, String contentType, byte[] body,
                      final ApiCallback<T> callback) {
        super(method, url, null);
        this.activityRef = new WeakReference<>(activity);
        this.hasActivity = activity != null;
        this.contentType = contentType;
        this.body = body;
        this.callback = callback;
    }

    private boolean isHostAlive() {
        if (!hasActivity) {
            return true;
        }
        Activity activity = activityRef.get();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    @Override
    public String getBodyContentType() {
        return contentType != null ? contentType : JSON_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    protected void deliverResponse(T response) {
        if (callback != null) {
            callback.onResponse(response, isHostAlive());
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (callback != null) {
            callback.onError(error, isHostAlive());
        }
    }

    public interface ApiCallback<T> {
        void onResponse(T response, boolean isFinal);

        void onError(VolleyError error, boolean isFinal);
    }
}
