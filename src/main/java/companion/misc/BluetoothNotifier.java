/*
 * Shows and cancels one notification, id 291, about the phone's link to the paired device; tapping
 * it launches StartEntry. showNotification first builds the shared PendingIntent. With a device
 * name it posts a connecting-failed text directly. Otherwise showStateNotification picks a text
 * template by state code, and showDeviceNotification queries the pairing store and fills the
 * template's %s with the paired device's name. All state lives in static fields, so each post
 * replaces the previous notification, and the asynchronous callbacks reuse whatever contentIntent
 * was set last.
 */
package companion.misc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.StartEntry;

public class BluetoothNotifier {

  private static NotificationManager notificationManager =
      (NotificationManager) CompanionApplication.getInstance()
          .getSystemService(Context.NOTIFICATION_SERVICE);

  private static Notification notification;

  private static PendingIntent contentIntent;

  public static void showNotification(int bruiseState, final String deviceName) {
    Intent bruiseStateIntent = new Intent(Intent.ACTION_MAIN);
    bruiseStateIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    bruiseStateIntent.setClass(CompanionApplication.getInstance(), StartEntry.class);
    bruiseStateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    // Stored in the static field because the later asynchronous callbacks read it. Request code 0
    // with FLAG_UPDATE_CURRENT keeps a single PendingIntent and refreshes it with this intent's
    // extras.
    contentIntent = PendingIntent.getActivity(CompanionApplication.getInstance(), 0,
        bruiseStateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    if (TextUtils.isEmpty(deviceName)) {
      showStateNotification(bruiseState);
    } else {
      // With a name given, the text is the head string, then the name, then the fail string, and
      // it is posted synchronously without any query.
      String text = CompanionApplication.getInstance().getResources().getString(
          R.string.bluetooth_is_connecting_head) +
          deviceName +
          CompanionApplication.getInstance().getResources().getString(
              R.string.bluetooth_is_connecting_fail);
      notification = new NotificationCompat.Builder(CompanionApplication.getInstance())
          .setSmallIcon(getSmallIcon())
          .setContentTitle(CompanionApplication.getInstance().getResources().getString(
              R.string.app_name))
          .setContentText(text)
          .setContentIntent(contentIntent)
          .addExtras(getNotificationExtras())
          .build();
      // Assigning the flags rather than OR-ing them replaces any flags the builder set.
      // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all action.
      notification.flags = Notification.FLAG_NO_CLEAR;
      if (notificationManager != null) {
        notificationManager.notify(291, notification);
      }
    }
  }

  public static void cancelNotification() {
    if (notificationManager != null) {
      notificationManager.cancel(291);
    }
  }

  private static void showDeviceNotification(final String deviceName, final Integer flag) {
    final TorsazoApiClient apiClient = TorsazoClient.getInstance();
    // The text is resolved only after the pairing store answers. A failed status or null data
    // posts nothing, so the previous notification stays as it was.
    WearableApis.pairingFlagStore.queryStatus(apiClient).setResultCallback(
        new ResultCallback<StatusResult.Data>() {
          @Override
          public void onResult(StatusResult.Data dataHolder) {
            if (!dataHolder.getStatus().isSuccess() || dataHolder.getData() == null) {
              return;
            }
            String pairedNodeName = dataHolder.getData().getDeviceName();
            String contentText;
            Integer newFlag = flag;
            // Without a paired name, the generic disconnect string is used and newFlag is nulled
            // so the notification can be cleared. Otherwise %s is replaced: template "%s X" with
            // name "W" becomes "W X".
            if (TextUtils.isEmpty(pairedNodeName)) {
              contentText = CompanionApplication.getInstance().getResources().getString(
                  R.string.bluetooth_disconnect);
              newFlag = null;
            } else {
              contentText = deviceName.replace("%s", pairedNodeName);
            }
            notification = new NotificationCompat.Builder(CompanionApplication.getInstance())
                .setSmallIcon(getSmallIcon())
                .setContentTitle(CompanionApplication.getInstance().getResources().getString(
                    R.string.app_name))
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .addExtras(getNotificationExtras())
                .build();
            // A null flag keeps the builder's own flags, so disconnect notifications are not
            // pinned.
            if (newFlag != null) {
              notification.flags = newFlag;
            }
            notificationManager.notify(291, notification);
          }
        });
  }

  private static void showStateNotification(int bruiseState) {
    // Only state 3 checks the adapter and the connected nodes before choosing a template. States
    // 1, 2 and 0 map straight to the connect, disconnect and connecting-failed templates. Any
    // other value posts nothing.
    if (bruiseState == 3) {
      if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
        // With Bluetooth off, the notification is removed rather than updated.
        cancelNotification();
      } else {
        final TorsazoApiClient apiClient = TorsazoClient.getInstance();
        WearableApis.nodeApi.getConnectedNodes(apiClient).setResultCallback(
            new ResultCallback<ConnectedResult.Data>() {
              @Override
              public void onResult(ConnectedResult.Data dataHolder) {
                // Any connected node gives the connect template. With no nodes,
                // ConnectionStateCallback decides between the disconnect and connecting-failed
                // texts from the pairing store.
                if (!dataHolder.getNodes().isEmpty()) {
                  showDeviceNotification(
                      "%s " + CompanionApplication.getInstance().getResources().getString(
                          R.string.bluetooth_connect), Notification.FLAG_NO_CLEAR);
                } else {
                  WearableApis.pairingFlagStore.queryStatus(apiClient).setResultCallback(
                      new ConnectionStateCallback());
                }
              }
            });
      }
    } else if (bruiseState == 1) {
      showDeviceNotification(
          "%s " + CompanionApplication.getInstance().getResources().getString(
              R.string.bluetooth_connect), Notification.FLAG_NO_CLEAR);
    } else if (bruiseState == 2) {
      showDeviceNotification(
          "%s " + CompanionApplication.getInstance().getResources().getString(
              R.string.bluetooth_disconnect), null);
    } else if (bruiseState == 0) {
      // %s sits between the head and fail strings, so the paired name lands in the same place as
      // in showNotification's direct branch.
      String connectFailText =
          CompanionApplication.getInstance().getResources().getString(
              R.string.bluetooth_is_connecting_head)
              + "%s" +
              CompanionApplication.getInstance().getResources().getString(
                  R.string.bluetooth_is_connecting_fail);
      showDeviceNotification(connectFailText, Notification.FLAG_NO_CLEAR);
    }
  }

  private static int getSmallIcon() {
    // SDK_INT above 20 selects R.drawable.tic; older platforms get the launcher icon.
    return android.os.Build.VERSION.SDK_INT > 20 ? R.drawable.tic :
        R.drawable.ic_launcher;
  }

  private static Bundle getNotificationExtras() {
    Bundle bundle = new Bundle();
    bundle.putBoolean("disallow.ticwear", true);
    return bundle;
  }

  /**
   * Handles the pairing-store answer in state 3 when no node is connected. A stored status of not
   * connected gives the clearable disconnect text. A status that reports connected, with no nodes
   * present, gives the no-clear connecting-failed text.
   */
  static class ConnectionStateCallback implements ResultCallback<StatusResult.Data> {
    private ConnectionStateCallback() {}

    @Override
    public void onResult(StatusResult.Data dataHolder) {
      if (!dataHolder.getStatus().isSuccess() || dataHolder.getData() == null) {
        return;
      }
      if (!dataHolder.getData().isConnected()) {
        showDeviceNotification(
            "%s " + CompanionApplication.getInstance().getResources().getString(
                R.string.bluetooth_disconnect), null);
      } else {
        String connectFailText =
            CompanionApplication.getInstance().getResources().getString(
                R.string.bluetooth_is_connecting_head)
                + "%s" +
                CompanionApplication.getInstance().getResources().getString(
                    R.string.bluetooth_is_connecting_fail);
        showDeviceNotification(connectFailText, Notification.FLAG_NO_CLEAR);
      }
    }
  }
}
