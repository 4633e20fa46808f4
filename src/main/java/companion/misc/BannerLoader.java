/*
 * Delivers the sorted banner list to a listener. If AppPrefs already holds banner JSON, the list
 * is delivered at once. If the cache is empty, a fetch request is queued and the list is delivered
 * once the local broadcast action_banner_ready arrives. The receiver is kept in a field and stays
 * registered until the next empty-cache fetchBanner call or an unregister call removes it.
 */
package companion.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.CompanionApplication;

import java.util.Collections;
import java.util.List;

public class BannerLoader {

  public interface OnBannerFetchedListener {
    void onBannerFetched(List<BannerResponse> list);
  }

  private BroadcastReceiver receiver;
  private final Context context;

  public BannerLoader(Context context) {
    this.context = context;
  }

  public void fetchBanner(@Nullable final OnBannerFetchedListener listener) {
    // Load banner data from sp after we received fetching done token.
    String bannerData = AppPrefs.getBannerAds();
    if (bannerData.isEmpty()) {
      // Removes the receiver from an earlier call, so only the newest listener hears the
      // broadcast.
      if (receiver != null) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
      }
      CompanionApplication.getInstance().appRequestQueue.add(
          FetchAdFactory.buildRequest(context, 1));
      IntentFilter intentFilter = new IntentFilter("action_banner_ready");
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if ("action_banner_ready".equals(intent.getAction())) {
            if (listener != null) {
              // Preferences are read again here because the value captured before the fetch was
              // empty.
              listener.onBannerFetched(parseBanners(AppPrefs.getBannerAds()));
            }
          }
        }
      };
      LocalBroadcastManager.getInstance(context).registerReceiver(
          receiver, intentFilter);
    } else {
      if (listener != null) {
        listener.onBannerFetched(parseBanners(bannerData));
      }
    }
  }

  public void unregister() {
    if (receiver != null) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
  }

  private List<BannerResponse> parseBanners(String bannerData) {
    List<BannerResponse> bannerResponses = JSON.parseArray(bannerData, BannerResponse.class);
    // The order handed to listeners is BannerResponse's natural ordering, as defined by its
    // compareTo.
    Collections.sort(bannerResponses);
    return bannerResponses;
  }

}
