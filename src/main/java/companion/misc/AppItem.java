/*
 * Holds display data for one app, with identity decided by packageName alone, so hash sets and
 * maps treat two items with the same package as one.
 */
package companion.misc;

import android.graphics.drawable.Drawable;

public class AppItem {
    public String label = "";
    public String packageName = "";
    public String summary = "";
    public int count = 0;
    public Drawable icon = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppItem appItem = (AppItem) o;

        // A null packageName on this item throws NullPointerException here.
        return packageName.equals(appItem.packageName);

    }


    @Override
    public int hashCode() {
        return packageName.hashCode();
    }
}
