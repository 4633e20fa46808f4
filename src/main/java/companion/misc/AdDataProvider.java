/*
 * Callback contract through which the ad code reaches the host app: it builds the request body,
 * stores fetched banner and pop JSON, opens links and queues Volley requests.
 */
package companion.misc;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;

public interface AdDataProvider {

    AdRequestBean buildRequestBean(Context context);

    void saveBannerFetchTime(Context context, long time);

    void saveBannerAds(Context context, String bannerJson);

    void openUrl(Context context, @Nullable String componentName, @NonNull String url);

    /** add network request to the request queue */
    void addRequest(Request<?> request);

    void savePopAds(Context context, String popJson);

}
