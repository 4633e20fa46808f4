/*
 * Identifies a posted notification by package, id, tag and key, and decides whether two such
 * identities refer to the same notification.
 */
package com.torsazo.stream;

public class NotiKey {
  public String pkg;
  public int id;
  public String tag;
  public String key;

  public NotiKey(String pkg, int id, String tag, String key) {
    this.pkg = pkg;
    this.id = id;
    this.tag = tag;
    this.key = key;
  }

  /**
   * A null pkg on this side matches any package. When this key is set, only the keys are compared.
   * Otherwise id and tag must both match, with two null tags counting as equal. A null argument
   * throws.
   */
  public boolean isSameNotification(NotiKey notificationData) {
    boolean result = false;
    if (pkg == null || pkg.equals(notificationData.pkg)) {
      if (key != null) {
        result = key.equals(notificationData.key);
      } else {
        if ((id == notificationData.id) &&
            (tag == null ? notificationData.tag == null : tag.equals(notificationData.tag))) {
          result = true;
        } else {
          result = false;
        }
      }
    } else {
      result = false;
    }
    return result;
  }
}
