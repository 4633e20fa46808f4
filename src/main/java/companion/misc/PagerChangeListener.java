/*
 * Gives ViewPager.OnPageChangeListener a local type name, adding no methods.
 */
package companion.misc;

import android.support.v4.view.ViewPager;

public interface PagerChangeListener extends ViewPager.OnPageChangeListener {
}
