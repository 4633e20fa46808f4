/*
 * Builds a Volley POST whose JSON body is the provider's AdRequestBean, aimed at either the banner
 * endpoint or the pop ad endpoint. On success the banner listener stores the raw response and the
 * fetch time through the AdDataProvider, then sends action_banner_ready as a local broadcast. The
 * pop listener stores the response and sends action_pop_ready only for a non-empty list. AdManager
 * must already hold a provider, since both building the request and the listeners call it.
 */
package companion.misc;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

/**
 * Builds the requests that fetch banner/pop ads from the server.
 */
public class FetchAdFactory {
    private static final String TAG = "FetchAdFactory";

    public static JsonStringRequest buildRequest(final Context context, final int requestId) {
        // Chooses the banner host from the in-memory AppSettings debug flag.
        return buildRequest(context, requestId, AppSettings.isDebugEnabled());
    }

    public static JsonStringRequest buildRequest(final Context context, final int requestId, boolean debug) {

        // Any requestId other than 1 or 2 keeps a null listener and an empty url.
        Response.Listener<String> listener = null;
        String url = "";

        // 1: banner, 2: pop
        if (requestId == 1) {
            listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.debug(TAG, response);
                    List<BannerResponse> bannerResponses = JsonUtils.parseList(response, BannerResponse.class);
                    // A null parse result drops the response, while an empty list is still saved
                    // and broadcast.
                    if (bannerResponses != null) {
                        Logger.debug(TAG, bannerResponses.toString());
                        AdManager.getProvider().saveBannerFetchTime(context, System.currentTimeMillis());
                        // The raw JSON string is stored rather than the parsed list.
                        AdManager.getProvider().saveBannerAds(context, response);
                        Intent intent = new Intent("action_banner_ready");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            };
            // Only banners switch host with the debug flag; pops always use the same host.
            url = debug ? "https://ads-intl.example/api/companion/banner"
                    : "https://ads.example/api/companion/banner";
        } else if (requestId == 2) {
            listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.debug(TAG, response);
                    List<PopResponse> popResponses = JsonUtils.parseList(response, PopResponse.class);
                    if (popResponses != null) {
                        Logger.debug(TAG, popResponses.toString());
                        if (!popResponses.isEmpty()) {
                            AdManager.getProvider().savePopAds(context, response);
                            Intent intent = new Intent("action_pop_ready");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }

                }
            };
            url = "https://ads.example/api/companion/pop";
        }
        AdRequestBean bean = AdManager.getProvider().buildRequestBean(context);
        Logger.debug(TAG, bean.toString());
        String body = JsonUtils.toJson(bean);
        Logger.info(TAG, "Generate request %s: %s", url, body);
        // A final copy for the error listener, because url is reassigned above and the anonymous
        // class can only capture effectively final locals.
        final String errorUrl = url;

        // Errors are only logged; nothing is stored or broadcast.
        return new JsonStringRequest(Request.Method.POST, url, body, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "Error fetch: " + errorUrl, error);
            }
        });
    }
}
