/*
 * Implements AdDataProvider by sending each callback to an app-wide facility. Fetched banner JSON,
 * pop JSON and the fetch time go to AppPrefs, URLs open in BrowserActivity, and requests join the
 * application's shared request queue. buildRequestBean assembles a new AdRequestBean on each call
 * from stored watch details, phone build and version values, the current location's address and
 * the account session id.
 */
package companion.misc;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.Request;
import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.wear.util.WatchInfoUtils;

public class AppHostImpl implements AdDataProvider {

  @Override
  public void saveBannerFetchTime(Context context, long timestamp) {
    // The context argument is not used by any of the three save methods, because AppPrefs is
    // called without it.
    AppPrefs.setBannerFetchTime(timestamp);
  }

  @Override
  public void saveBannerAds(Context context, String bannerJson) {
    AppPrefs.setBannerAds(bannerJson);
  }

  @Override
  public void savePopAds(Context context, String popJson) {
    AppPrefs.setPopAds(popJson);
  }

  @Override
  public AdRequestBean buildRequestBean(Context context) {
    // Every field is read fresh on each call, so the bean reflects the preferences, location and
    // session at that moment rather than a cached snapshot.
    AdRequestBean bean = new AdRequestBean();
    bean.watchDeviceId = AppPrefs.getWatchDeviceId(context);
    bean.watchDeviceType = AppPrefs.getWatchDeviceType();
    bean.ticwearVersion = AppPrefs.getTicwearVersion();
    bean.ticwearRegion = AppPrefs.getTicwearRegion();
    bean.ticwearChannel = AppPrefs.getTicwearChannel();
    bean.phoneDeviceId = DeviceIdProvider.getDeviceId(context);
    bean.phoneDeviceType = Build.MODEL;
    // phoneChannel is derived from the same version name that is stored in phoneVersionName below.
    bean.phoneChannel = WatchInfoUtils.getVersionType(AppVersionInfo.getVersionName());
    bean.phoneVersionName = AppVersionInfo.getVersionName();
    bean.phoneVersion = AppVersionInfo.getVersionCode();
    bean.sysVersion = Build.VERSION.RELEASE;
    bean.address = LocationService2.getInstance().getLocation().getAddress();
    bean.sessionId = AccountManager.getInstance(context).getSessionId();
    return bean;
  }

  @Override
  public void openUrl(Context context, @Nullable String title, @NonNull String url) {
    Intent intent = new Intent(context, BrowserActivity.class);
    intent.putExtra("url", url);
    // The url extra is always set. The key_title extra is set only for a non-empty title, so a
    // null or blank title leaves BrowserActivity without it.
    if (!TextUtils.isEmpty(title)) {
      intent.putExtra("key_title", title);
    }
    context.startActivity(intent);
  }

  @Override
  public void addRequest(Request<?> request) {
    CompanionApplication.getInstance().appRequestQueue.add(request);
  }

}
