/*
 * Turns a WearBatteryStats message into two lists of usage rows, stored under the keys APP_USAGE
 * and HW_USAGE. buildUsageMap makes two passes over the entries. The first pass sums percentOfMax
 * over the entries that are not excluded. The second pass rescales each counted entry so that the
 * counted entries add up to 100. It folds system-range uids of drain type 7 into three fixed rows
 * and keeps every other entry as its own row. Rows order by descending batteryPercent through
 * compareTo. Labels come from the application's resources, so the CompanionApplication instance
 * must exist before building.
 */
package companion.misc;

import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.wear.battery.nano.WearBatteryStatsProtos.AppUsage;
import com.torsazo.wear.battery.nano.WearBatteryStatsProtos.WearBatteryStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * compareTo casts its argument, so comparing with anything other than a BatteryUsageItem throws
 * ClassCastException.
 */
public class BatteryUsageItem implements Comparable {

    public static final int APP_USAGE = 0;
    public static final int HW_USAGE = 1;
    /**
     * Holds the raw AppUsage draintype (7 for app rows, other values for hardware rows), not the
     * APP_USAGE or HW_USAGE map keys.
     */
    public int type;
    public String packageName;
    public String label;
    public float batteryPercent;
    long uid;

    public int compareTo(@Nullable Object o) {
        return compareBatteryPercent((BatteryUsageItem) o);
    }


    /**
     * Orders larger percentages first: 30 against 10 gives -1, so an ascending sort yields
     * descending usage. A null other returns 1.
     */
    public int compareBatteryPercent(@Nullable BatteryUsageItem other) {
        if (other != null) {
            if (this.batteryPercent > other.batteryPercent) {
                return -1;
            } else if (this.batteryPercent < other.batteryPercent) {
                return 1;
            }
            return 0;
        }
        return 1;
    }

    public String toString() {
        return "BatteryUsageItem{mType=" + this.type + ", mPackageName='" + this.packageName + "', mLabel='" + this.label + "', mBatteryNumber=" + this.batteryPercent + ", mUid=" + this.uid + '}';
    }

    /**
     * Parse and aggregate the wear battery stats into app usage items (key 0) and hardware usage
     * items (key 1).
     */
    public static Map<Integer, List<BatteryUsageItem>> buildUsageMap(WearBatteryStats wearBatteryStats) {
        // Null stats give an immutable empty map with neither key present, so callers must handle
        // a missing list.
        if (wearBatteryStats == null) {
            return Collections.emptyMap();
        }
        List<BatteryUsageItem> appUsageItems = new ArrayList<>();
        List<BatteryUsageItem> hardwareUsageItems = new ArrayList<>();

        // The three bucket rows start at 0 and are added to the app list even when nothing is
        // folded into them, each with an empty packageName.
        BatteryUsageItem androidOs = new BatteryUsageItem();
        androidOs.uid = 0;
        androidOs.type = 7;
        androidOs.batteryPercent = 0f;
        androidOs.label = "Android OS";
        androidOs.packageName = "";
        BatteryUsageItem ticWearOs = new BatteryUsageItem();
        ticWearOs.uid = 1000;
        ticWearOs.type = 7;
        ticWearOs.batteryPercent = 0f;
        ticWearOs.label = CompanionApplication.getInstance().getResources().getString(R.string.app_ticwear_os);
        ticWearOs.packageName = "";
        BatteryUsageItem other = new BatteryUsageItem();
        other.uid = 10000;
        other.type = 7;
        other.batteryPercent = 0f;
        other.label = CompanionApplication.getInstance().getResources().getString(R.string.app_others);
        other.packageName = "";

        //total of the counted usages
        float percentTotal = 0;
        // The total covers only non-excluded entries, so the rescaled values of the counted
        // entries sum to 100.
        for (AppUsage appUsage : wearBatteryStats.appUsage) {
            if (!isExcludedDrain(appUsage)) {
                percentTotal += appUsage.percentOfMax;
            }
        }

        for (AppUsage appUsage : wearBatteryStats.appUsage) {
            // Logs every raw entry, excluded ones included, before filtering.
            if (LogManager2.isLoggable()) {
                Log.d("BatteryUsageItem",
                        appUsage.draintype + ", "
                                + getDisplayLabel(appUsage) + ", "
                                + appUsage.percentOfTotal + ", "
                                + appUsage.percentOfMax + ", "
                                + appUsage.packageLabel + ", "
                                + appUsage.packageWithHighestDrain + ", "
                                + appUsage.uid);
            }
            int type = appUsage.draintype;
            // Excluded types are skipped here just as in the sum pass. For example, counted
            // percentOfMax values of 2, 3 and 5 give percentTotal 10, so the 3 becomes 3 * 100 /
            // 10 = 30.
            if (isExcludedDrain(appUsage)) {
                continue;
            }
            //align result to 100
            float batteryPercent = appUsage.percentOfMax * 100 / percentTotal;
            // For type 7, uid 0 goes to the Android OS row, uid 1000 to the second system row, and
            // any other uid below 10000 to the other row. Uids of 10000 and up fall through to a
            // row of their own.
            if (type == 7) {
                //aggregate android os usage
                if (appUsage.uid == 0) {
                    androidOs.batteryPercent += batteryPercent;
                    continue;
                }
                //aggregate ticware os usage
                if (appUsage.uid == 1000) {
                    ticWearOs.batteryPercent += batteryPercent;
                    continue;
                }
                if (appUsage.uid < 10000) {
                    other.batteryPercent += batteryPercent;
                    continue;
                }
            }
            // Each unfolded entry becomes its own row, named by packageWithHighestDrain and
            // labelled by getDisplayLabel.
            BatteryUsageItem item = new BatteryUsageItem();
            item.packageName = appUsage.packageWithHighestDrain;
            item.label = getDisplayLabel(appUsage);
            item.batteryPercent = batteryPercent;
            item.type = type;
            item.uid = appUsage.uid;

            // Any type other than 7 counts as hardware, so idle, screen, wifi and bluetooth rows
            // land in the HW_USAGE list.
            if (type != 7) {
                hardwareUsageItems.add(item);
            } else {
                appUsageItems.add(item);
            }
        }

        // Bucket rows go after the per-app rows and neither list is sorted here, so callers must
        // sort with compareTo.
        appUsageItems.add(androidOs);
        appUsageItems.add(ticWearOs);
        appUsageItems.add(other);

        Map<Integer, List<BatteryUsageItem>> result = new HashMap<Integer, List<BatteryUsageItem>>();
        result.put(APP_USAGE, appUsageItems);
        result.put(HW_USAGE, hardwareUsageItems);
        return result;
    }

    /**
     * Types 9 and 10 are left out of both the total and the result.
     */
    private static boolean isExcludedDrain(AppUsage appUsage) {
        int type = appUsage.draintype;
        return type == 10 || type == 9;
    }

    /**
     * Types 4, 3, 6 and 0 map to fixed resource strings. Other types use packageLabel, falling
     * back to packageWithHighestDrain when it is null or empty.
     */
    private static String getDisplayLabel(AppUsage appUsage) {
        final int type = appUsage.draintype;

        String label = null;
        Resources res = CompanionApplication.getInstance().getResources();
        if (type == 4) {
            label = res.getString(R.string.app_bluetooth);
        } else if (type == 3) {
            label = res.getString(R.string.app_wifi);
        } else if (type == 6) {
            label = res.getString(R.string.app_screen);
        } else if (type == 0) {
            label = res.getString(R.string.app_idle);
        } else if (TextUtils.isEmpty(appUsage.packageLabel)) {
            label = appUsage.packageWithHighestDrain;
        } else {
            label = appUsage.packageLabel;
        }
        return label;
    }


}
