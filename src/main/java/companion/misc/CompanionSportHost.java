package companion.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.torsazo.companion.account.network.api.AccountInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's SportHost, created by HealthDataManager.init and handed to HostRegistry.init: it keeps
 * the routes the sport module registers (HealthDataManager hands the "/sports" messages to them),
 * picks and crops images, runs tasks and requests, and reads and saves the account's body values.
 */
public class CompanionSportHost implements SportHost {
  /**
   * The crop request that pickImageResult starts.
   */
  static final int REQUEST_CROP = 102;

  private final Map<String, RouteListener> routes = new HashMap<>();
  private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r, "sport-host");
      thread.setDaemon(true);
      return thread;
    }
  });
  private RequestQueue requestQueue;

  @Override
  public synchronized void registerRoute(String path, RouteListener listener) {
    routes.put(path, listener);
  }

  @Override
  public synchronized void unregisterRoute(String path, RouteListener listener) {
    if (routes.get(path) == listener) {
      routes.remove(path);
    }
  }

  /**
   * The listener registered for the path, or null.
   */
  public synchronized RouteListener getRoute(String path) {
    return routes.get(path);
  }

  @Override
  public void startPickImage(Activity activity, int requestCode) {
    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    intent.setType("image/*");
    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * Asks for the picked image cropped to width x height under request code 102 and returns the
   * Uri the crop is written to; null when nothing was picked.
   */
  @Override
  public Uri pickImageResult(Activity activity, int requestCode, Intent data, int width, int height) {
    if (data == null || data.getData() == null) {
      return null;
    }
    File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir()
        : activity.getCacheDir();
    Uri output = Uri.fromFile(new File(dir, "sport_share_" + System.currentTimeMillis() + ".jpg"));
    Intent crop = new Intent("com.android.camera.action.CROP");
    crop.setDataAndType(data.getData(), "image/*");
    crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    crop.putExtra("crop", "true");
    crop.putExtra("aspectX", width);
    crop.putExtra("aspectY", height);
    crop.putExtra("outputX", width);
    crop.putExtra("outputY", height);
    crop.putExtra("scale", true);
    crop.putExtra("return-data", false);
    crop.putExtra(MediaStore.EXTRA_OUTPUT, output);
    crop.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    activity.startActivityForResult(crop, REQUEST_CROP);
    return output;
  }

  @Override
  public void postTask(Context context, Runnable task) {
    worker.execute(task);
  }

  @Override
  public synchronized void addRequest(Context context, Request<?> r) {
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }
    requestQueue.add(r);
  }

  @Override
  public String getUserId(Context context) {
    return AccountManager.getInstance(context).getUserId();
  }

  @Override
  public String getAccessToken(Context context) {
    return AccountManager.getInstance(context).getToken();
  }

  /**
   * The account's birthday year, height, weight and sex as text.
   */
  @Override
  public BodyInfo getBodyInfo(Context context) {
    AccountInfo account = AccountManager.getInstance(context).getAccountInfo();
    UserProfile profile = new UserProfile();
    String birthday = account.getBirthday();
    if (!TextUtils.isEmpty(birthday) && birthday.length() >= 4) {
      profile.birthday = parseInt(birthday.substring(0, 4));
    }
    profile.height = parseInt(account.getHeight());
    profile.weight = parseInt(account.getWeight());
    profile.sex = account.getSex();
    BodyInfo body = new BodyInfo();
    body.birthdayText = birthday;
    body.updateFrom(profile);
    return body;
  }

  /**
   * Writes the body values into the account; sex "MALE" or "FEMALE", other texts stay as they are.
   */
  @Override
  public void saveBodyInfo(Context context, BodyInfo body, HostCallback<Boolean> callback) {
    AccountManager accounts = AccountManager.getInstance(context);
    AccountInfo account = accounts.getAccountInfo();
    boolean saved = !TextUtils.isEmpty(account.getAccountId());
    if (saved) {
      if (!TextUtils.isEmpty(body.birthdayText)) {
        account.setBirthday(body.birthdayText);
      }
      if (!TextUtils.isEmpty(body.heightText)) {
        account.setHeight(body.heightText);
      }
      if (!TextUtils.isEmpty(body.weightText)) {
        account.setWeight(body.weightText);
      }
      if ("MALE".equals(body.sexText) || "FEMALE".equals(body.sexText)) {
        account.setSex("MALE".equals(body.sexText) ? 1 : 0);
      }
      accounts.save(account);
    }
    if (callback != null) {
      callback.onResult(saved);
    }
  }

  @Override
  public MapController createMapController(ViewGroup container) {
    return new MapViewStandIn(container);
  }

  private static int parseInt(String text) {
    try {
      return TextUtils.isEmpty(text) ? 0 : (int) Double.parseDouble(text.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
