/*
 * Registers AppHostImpl as the ad provider, then queues a banner fetch only when the stored fetch
 * time is more than 24 hours (86,400,000 ms) old, so launches within a day reuse the cached
 * banners.
 */
package companion.misc;

import android.content.Context;

import com.torsazo.companion.CompanionApplication;

/**
 * A class initialize phone app environment data.
 */
public class StartupInitializer {

  public static void initialize(final Context context) {
    AdManager.getInstance().setProvider(new AppHostImpl());
    long last_timestamp = AppPrefs.getBannerFetchTime();
    long timestamp = System.currentTimeMillis();
    if (timestamp - last_timestamp > 24 * 3600 * 1000L) {
      JsonStringRequest request = FetchAdFactory.buildRequest(context, 1);
      CompanionApplication.getInstance().appRequestQueue.add(request);
    }
  }

}
