package companion.misc;

import android.content.Context;

/**
 * The name NotificationActivity and MainActivity use for NotificationListenerHelper.
 */
public class NotificationUtil extends NotificationListenerHelper {

  public NotificationUtil(Context context) {
    super(context);
  }
}
