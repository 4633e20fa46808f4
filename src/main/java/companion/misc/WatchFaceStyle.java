/*
 * Base type for face styles: it holds feature flags that a subclass sets in its constructor. Its
 * resource lookups return null or 0 unless a subclass overrides them. WatchFaceMessageReceiver
 * reads the flags to decide which custom settings to persist for a face, so a flag left false
 * skips that step without any notice. Callers of the lookups must allow for null arrays from
 * styles that do not override them.
 */
package companion.misc;

import android.content.res.Resources;

public class WatchFaceStyle {
    private String name;
    private boolean hasTicks;
    private boolean defaultPic;
    private boolean secondColor;
    private boolean showDate;
    private boolean dial;
    private boolean keduVisible;
    private boolean keduStyle;
    /**
     * A boolean switch: when true, the receiver stores the face's pointer color index.
     */
    private boolean pointerColorIndex;
    /**
     * When true, the receiver stores the face's pointer style index.
     */
    private boolean pointerStyleIndex;
    private boolean hasHands;
    private boolean showSeconds;
    /**
     * MoshaWatchFaceStyle never sets this, so it stays false there.
     */
    private boolean fixedSize;

    public void setName(String name) {
        this.name = name;
    }

    public void setHasTicks(boolean hasTicks) {
        this.hasTicks = hasTicks;
    }

    public boolean getDefaultPic() {
        return defaultPic;
    }

    public void setDefaultPic(boolean defaultPic) {
        this.defaultPic = defaultPic;
    }

    public boolean getSecondColor() {
        return secondColor;
    }

    public void setSecondColor(boolean secondColor) {
        this.secondColor = secondColor;
    }

    public boolean getShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public boolean getDial() {
        return dial;
    }

    public void setDial(boolean dial) {
        this.dial = dial;
    }

    public boolean getKeduVisible() {
        return keduVisible;
    }

    public void setKeduVisible(boolean keduVisible) {
        this.keduVisible = keduVisible;
    }

    public boolean getKeduStyle() {
        return keduStyle;
    }

    public void setKeduStyle(boolean keduStyle) {
        this.keduStyle = keduStyle;
    }

    public boolean getPointerColorIndex() {
        return pointerColorIndex;
    }

    public void setPointerColorIndex(boolean pointerColorIndex) {
        this.pointerColorIndex = pointerColorIndex;
    }

    public boolean getPointerStyleIndex() {
        return pointerStyleIndex;
    }

    public void setPointerStyleIndex(boolean pointerStyleIndex) {
        this.pointerStyleIndex = pointerStyleIndex;
    }
    public boolean getHasTicks() {
        return hasTicks;
    }

    public boolean getHasHands() {
        return hasHands;
    }

    public void setHasHands(boolean hasHands) {
        this.hasHands = hasHands;
    }
    public boolean getFixedSize() {
        return fixedSize;
    }

    public void setFixedSize(boolean fixedSize) {
        this.fixedSize = fixedSize;
    }
    public boolean getShowSeconds() {
        return showSeconds;
    }

    public void setShowSeconds(boolean showSeconds) {
        this.showSeconds = showSeconds;
    }
    public int getDimension(Resources resources, int ringIndex, int subIndex) {
        return 0;
    }
    /**
     * The receiver's dial step reads the length of this array, so a style that turns the dial flag
     * on needs a non-null result here.
     */
    public int[] getBackgroundDrawables() {
        return null;
    }

    public int[] getDialDrawables(int ringIndex) {
        return null;
    }

    public int[] getPointerDrawables() {
        return null;
    }

    public int[] getGraduationDrawables() {
        return null;
    }

    public int[] getIndicatorDrawables(int ringIndex) {
        return null;
    }

    public int getKedu1Color(Resources resources, int index) {
        return 0;
    }
    public int getKedu2Color(Resources resources, int index) {
        return 0;
    }
    /**
     * The base version maps every color to index 0.
     */
    public int findKeduIndex(Resources resources, int color) {
        return 0;
    }
    public int[] getSecondsColorDrawables(int ringIndex) {
        return null;
    }

    public int[] getHandDrawables(int ringIndex, int subIndex) {
        return null;
    }

    /**
     * MoshaWatchFaceStyle also returns null for a ring past its tables, so callers must handle
     * null either way.
     */
    public int[] getKeduStrings(int ringIndex, boolean showDate) {
        return null;
    }

    public int getDateDrawable() {
        return 0;
    }

    public int getMarkerIndex(int index) {
        return 0;
    }

    public int[] getWeekDrawables(int ringIndex, int subIndex, int subIndex2) {
        return null;
    }

    public int getDateColor(Resources resources) {
        return 0;
    }

    public int getDateSize(Resources resources) {
        return 0;
    }

    public String getDateFormat() {
        return null;
    }

    public float[] getScaleFactors() {
        return null;
    }

    /**
     * getDimension and getWeekColor through getKeduColor have no override in MoshaWatchFaceStyle,
     * so that style answers 0 for each.
     */
    public int getWeekColor(Resources resources, int showDate) {
        return 0;
    }
    public int getDefaultIndex(int ringIndex) {
        return 0;
    }
    public int getRingIndex(int i) {
        return 0;
    }
    public int getSubIndex(int i) {
        return 0;
    }

    public int getKeduColor(Resources resources, int ringIndex, int i) {
        return 0;
    }
}
