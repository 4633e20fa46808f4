/*
 * Contract the embedding app supplies for image picking, background tasks, network requests, user
 * id and token, body data storage and map views; callers reach it through HostRegistry.getHost.
 */
package companion.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.android.volley.Request;

public interface SportHost extends HostBase {
  interface HostCallback<T> {
    void onResult(T data);
  }

  void startPickImage(Activity activity, int requestCode);
  /**
   * Width and height are the target size; SportShareFragment passes its share area's size and a
   * follow-up request code.
   */
  Uri pickImageResult(Activity activity, int requestCode, Intent data, int width, int height);

  void postTask(Context context, Runnable task);
  void addRequest(Context context, Request<?> r);

  String getUserId(Context context);
  String getAccessToken(Context context);

  BodyInfo getBodyInfo(Context context);
  void saveBodyInfo(Context context, BodyInfo body, HostCallback<Boolean> callback);

  MapController createMapController(ViewGroup container);
}
