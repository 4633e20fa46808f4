package com.torsazo.wear.quickcard;

/**
 * One quick card of the watch: its package and class, the name shown, its status (0 shown, 1
 * hidden, 2 shown and pinned above the cards the user can move) and its order in its section
 * (lower first).
 */
public class QuickCardInfo implements Comparable<QuickCardInfo> {
    public String mPackageName;
    public String mClass;
    public String mDisplayName;
    public int mStatus;
    public int mOrder;

    public QuickCardInfo(String packageName, String className, String displayName, int status, int order) {
        mPackageName = packageName;
        mClass = className;
        mDisplayName = displayName;
        mStatus = status;
        mOrder = order;
    }

    /** A pinned card keeps its place. */
    public boolean canChangeOrder() {
        return mStatus != 2;
    }

    /** A pinned card cannot be hidden. */
    public boolean canChangeVisibility() {
        return mStatus != 2;
    }

    /**
     * A card is greater than another the earlier it stands: pinned cards first, then the lower
     * order. The screen sorts each section in reverse of this order, the greatest card first.
     */
    @Override
    public int compareTo(QuickCardInfo other) {
        if ((mStatus == 2) != (other.mStatus == 2)) {
            return mStatus == 2 ? 1 : -1;
        }
        return Integer.compare(other.mOrder, mOrder);
    }

    @Override
    public String toString() {
        return "QuickCardInfo{" + mPackageName + "/" + mClass + ", " + mDisplayName
                + ", status=" + mStatus + ", order=" + mOrder + "}";
    }
}
