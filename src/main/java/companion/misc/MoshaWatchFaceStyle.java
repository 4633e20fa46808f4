/*
 * Maps selection indexes to Android resource IDs for one analog face style's backgrounds, dials,
 * hands, tick strings, date and week layers. The constructor sets the inherited feature flags that
 * WatchFaceMessageReceiver checks before it saves each custom setting. The getters return fixed
 * arrays, or resolve colors and sizes through the Resources passed in. Most lookups take a ring
 * index that picks an inner array, and some take further indexes that pick inside it. All of these
 * are used directly as array indexes, so an out-of-range value throws
 * ArrayIndexOutOfBoundsException.
 */
package companion.misc;

import android.content.res.Resources;

import com.torsazo.companion.R;

public class MoshaWatchFaceStyle extends WatchFaceStyle {
    private int[] backgroundDrawables = new int[]{R.drawable.tic_mosha_bg_black, R.drawable.tic_mosha_bg_white};
    /**
     * Ring 0 has five dials, and their color names follow the same order as the thick hand arrays
     * and weekPointerDrawables. One color index therefore picks matching parts, so a new color
     * must go at the same position in all of them.
     */
    private int[] dialDrawables = new int[]{R.drawable.circle_whilt_bg, R.drawable.circle_color_blue_bg, R.drawable.circle_color_green_bg, R.drawable.circle_black_bg, R.drawable.circle_color_yellow_bg};
    /**
     * Ring 1 has a single black dial, so only sub index 0 is valid for it.
     */
    private int[] blackDialDrawables = new int[]{R.drawable.circle_black_bg};
    private int[][] dialDrawableSets = new int[][]{dialDrawables, blackDialDrawables};

    private int[] pointerDrawables = new int[]{R.drawable.style_pointer_triangle_selector, R.drawable.style_pointer_rectangle_selector};
    private int[] graduationDrawables = new int[]{R.drawable.style_graduation_classic_selector, R.drawable.style_graduation_roma_selector, R.drawable.style_graduation_straight_selector};
    private int[] hourIndicatorDrawables = new int[]{R.drawable.circle_whilt_bg, R.drawable.circle_black_bg};
    private int[] minuteIndicatorDrawables = new int[]{R.drawable.circle_whilt_bg, R.drawable.circle_black_bg};
    private int[] secondIndicatorDrawables = new int[]{R.drawable.circle_whilt_bg, R.drawable.circle_black_bg};
    private int[] dateIndicatorDrawables = new int[]{R.drawable.circle_whilt_bg, R.drawable.circle_black_bg};
    /**
     * Indexed by ring 0 to 3 in the order hour, minute, second, date; each set holds a white and a
     * black circle.
     */
    private int[][] indicatorDrawableSets = new int[][]{hourIndicatorDrawables, minuteIndicatorDrawables, secondIndicatorDrawables, dateIndicatorDrawables};

    /**
     * kedu1Colors and kedu2Colors run in parallel, with index 0 the white pair and index 1 the
     * black pair. findKeduIndex walks both using the length of the first, so they must stay the
     * same size.
     */
    private int[] kedu1Colors = new int[]{R.color.kedu1_color_white, R.color.kedu1_color_black};
    private int[] kedu2Colors = new int[]{R.color.kedu2_color_white, R.color.kedu2_color_black};
    private int[] secondsColors = new int[]{R.drawable.circle_seconds_color_1_bg, R.drawable.circle_seconds_color_2_bg, R.drawable.circle_seconds_color_3_bg, R.drawable.circle_seconds_color_4_bg, R.drawable.circle_seconds_color_5_bg, R.drawable.circle_seconds_color_6_bg, R.drawable.circle_seconds_color_7_bg, R.drawable.circle_seconds_color_8_bg, R.drawable.circle_seconds_color_9_bg, R.drawable.circle_seconds_color_10_bg};
    /**
     * Only one set exists, so getSecondsColorDrawables accepts only ring index 0.
     */
    private int[][] secondsColorSets = new int[][]{secondsColors};

    private int[] hourThickDrawables = new int[]{R.drawable.tic_mosha_hour_thick_white, R.drawable.tic_mosha_hour_thick_blue, R.drawable.tic_mosha_hour_thick_green, R.drawable.tic_mosha_hour_thick_black, R.drawable.tic_mosha_hour_thick_yellow};
    private int[] hourThinDrawables = new int[]{R.drawable.tic_mosha_hour_thin_black};
    /**
     * Ring 0 selects the five thick variants and ring 1 the single thin one. The minute and fov
     * sets below use the same layout, so getHandDrawables can index all three alike.
     */
    private int[][] hourDrawableSets = new int[][]{hourThickDrawables, hourThinDrawables};
    private int[] minuteThickDrawables = new int[]{R.drawable.tic_mosha_minute_thick_white, R.drawable.tic_mosha_minute_thick_blue, R.drawable.tic_mosha_minute_thick_green, R.drawable.tic_mosha_minute_thick_black, R.drawable.tic_mosha_minute_thick_yellow};
    private int[] minuteThinDrawables = new int[]{R.drawable.tic_mosha_minute_thin_black};
    private int[][] minuteDrawableSets = new int[][]{minuteThickDrawables, minuteThinDrawables};
    private int[] fovThickDrawables = new int[]{R.drawable.tic_mosha_fov_thick_white, R.drawable.tic_mosha_fov_thick_blue, R.drawable.tic_mosha_fov_thick_green, R.drawable.tic_mosha_fov_thick_black, R.drawable.tic_mosha_fov_thick_yellow};
    private int[] fovThinDrawables = new int[]{R.drawable.tic_mosha_fov_thin_black};
    private int[][] fovDrawableSets = new int[][]{fovThickDrawables, fovThinDrawables};

    /**
     * Each pair is {major string, minor string}, and across the three pairs the minor style goes
     * 2, 1, 2.
     */
    private int[] majorKeduStrings1 = new int[]{R.string.tic_kedu_major_style1, R.string.tic_kedu_minor_style2};
    private int[] majorKeduStrings2 = new int[]{R.string.tic_kedu_major_style2, R.string.tic_kedu_minor_style1};
    private int[] majorKeduStrings3 = new int[]{R.string.tic_kedu_major_style3, R.string.tic_kedu_minor_style2};
    private int[][] majorKeduStringSets = new int[][]{majorKeduStrings1, majorKeduStrings2, majorKeduStrings3};

    /**
     * Mirrors majorKeduStringSets entry for entry and swaps only the major string, for when the
     * date is hidden. Both tables must keep the same length, because getKeduStrings checks its
     * bound against the with-date table alone.
     */
    private int[] noDateMajorStrings1 = new int[]{R.string.tic_kedu_major_style1_no_date, R.string.tic_kedu_minor_style2};
    private int[] noDateMajorStrings2 = new int[]{R.string.tic_kedu_major_style2_no_date, R.string.tic_kedu_minor_style1};
    private int[] noDateMajorStrings3 = new int[]{R.string.tic_kedu_major_style3_no_date, R.string.tic_kedu_minor_style2};
    private int[][] noDateMajorStringSets = new int[][]{noDateMajorStrings1, noDateMajorStrings2, noDateMajorStrings3};
    private int dateDrawable = R.drawable.date;
    private int dateColor = R.color.mosha_date_color;
    private int dateSize = R.dimen.mosha_date_size;
    private String dateFormat = "dd";
    private float[] scaleFactors = {.872f, .5f};
    private int[] defaultDrawables = {R.drawable.tic_mosha_bg_white, R.drawable.tic_mosha_fov_thick_white, R.drawable.circle_whilt_bg};
    private int zeroId = 0;
    private int weekBackgroundWhite = R.drawable.week_bg_white;
    /**
     * Ring 0 gets resource id 0 in place of a background, and ring 1 gets the white one.
     */
    private int[] weekBackgrounds = {zeroId, weekBackgroundWhite};
    private int weekScaleBlack =  R.drawable.week_scale_black;
    private int weekScaleWhite = R.drawable.week_scale_white;
    /**
     * Index 0 is the black scale and index 1 the white one, matching weekBackgrounds ring for
     * ring.
     */
    private int[] weekScaleSets = {weekScaleBlack, weekScaleWhite};
    private int[] weekPointerDrawables = new int[]{R.drawable.week_pointers_white, R.drawable.week_pointers_blue, R.drawable.week_pointers_green, R.drawable.week_pointers_black, R.drawable.week_pointers_yellow};
    private int[] weekThinPointerDrawables = new int[]{R.drawable.week_pointers_thin};
    /**
     * Outer index 0 holds the five week pointers in the same color order as the thick hands, and
     * outer index 1 holds only the thin one.
     */
    private int[][] weekPointerSets = {weekPointerDrawables,weekThinPointerDrawables};

    /**
     * These flags decide what the receiver's depth-DIY branch saves for this face. It keeps the
     * default picture index, tick style and pointer color index, and skips dial, pointer style and
     * second color. fixedSize is not set, so it stays false.
     */
    public MoshaWatchFaceStyle(String name) {
        setName(name);
        setHasTicks(true);
        setDefaultPic(true);
        setSecondColor(false);
        setShowDate(false);
        setDial(false);
        setKeduVisible(false);
        setKeduStyle(true);
        setPointerColorIndex(true);
        setPointerStyleIndex(false);
        setHasHands(false);
        setShowSeconds(true);
    }

    @Override
    public int[] getBackgroundDrawables() {
        return backgroundDrawables;
    }

    @Override
    public int[] getDialDrawables(int ringIndex) {
        return dialDrawableSets[ringIndex];
    }

    @Override
    public int[] getPointerDrawables() {
        return pointerDrawables;
    }

    @Override
    public int[] getGraduationDrawables() {
        return graduationDrawables;
    }

    @Override
    public int[] getIndicatorDrawables(int ringIndex) {
        return indicatorDrawableSets[ringIndex];
    }

    @Override
    public int getKedu1Color(Resources resources, int index) {
        // index must be 0 or 1; getColor resolves the color resource into a packed ARGB int.
        return resources.getColor(kedu1Colors[index]);
    }

    @Override
    public int getKedu2Color(Resources resources, int index) {
        return resources.getColor(kedu2Colors[index]);
    }

    /**
     * Reverse lookup of a resolved color: it returns the first index whose color in either palette
     * matches, so the resolved black from kedu2Colors gives 1. A color found in neither palette
     * falls back to 0, the white pair.
     */
    @Override
    public int findKeduIndex(Resources resources, int color) {
        for (int i = 0; i < kedu1Colors.length; i++) {
            if (resources.getColor(kedu1Colors[i]) == color || resources.getColor(kedu2Colors[i]) == color) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int[] getSecondsColorDrawables(int ringIndex) {
        return secondsColorSets[ringIndex];
    }

    @Override
    public int[] getHandDrawables(int ringIndex, int subIndex) {

        // Returns hour, minute and fov IDs taken at the same position. For example, (0, 2) gives
        // the third thick entry of each, while ring 1 accepts only sub index 0.
        return new int[]{hourDrawableSets[ringIndex][subIndex], minuteDrawableSets[ringIndex][subIndex], fovDrawableSets[ringIndex][subIndex]};
    }

    @Override
    public int[] getKeduStrings(int ringIndex, boolean showDate) {

        // Only the upper bound is checked, so rings 0 to 2 get a new two-element array and ring 3
        // or above gets null. The minor string is the same in both tables, so showDate changes
        // only the first element. For example, ring 1 with showDate false yields the style2
        // no-date major and the style1 minor.
        if (ringIndex < majorKeduStringSets.length) {
            return new int[]{showDate ? majorKeduStringSets[ringIndex][0] : noDateMajorStringSets[ringIndex][0], showDate ? majorKeduStringSets[ringIndex][1] : noDateMajorStringSets[ringIndex][1]};
        }
        return null;
    }

    @Override
    public int getDateDrawable() {
        return dateDrawable;
    }

    @Override
    public int getMarkerIndex(int index) {
        // Index 1 maps to 1, and every other value, negatives included, maps to 0.
        switch (index) {
            case 1:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public int[] getWeekDrawables(int ringIndex, int subIndex, int subIndex2) {
        // ringIndex picks both background and scale, while subIndex and subIndex2 pick the
        // pointer. So (1, 1, 0) gives the white background, the white scale and the thin pointer.
        return new int[]{weekBackgrounds[ringIndex],weekScaleSets[ringIndex],weekPointerSets[subIndex][subIndex2]};
    }

    @Override
    public int getDateColor(Resources resources) {
        return resources.getColor(dateColor);
    }

    @Override
    public int getDateSize(Resources resources) {
        // getDimensionPixelSize converts the dimension to whole pixels for the current density.
        return resources.getDimensionPixelSize(dateSize);
    }

    @Override
    public String getDateFormat() {
        return dateFormat;
    }

    @Override
    public float[] getScaleFactors() {
        // Returns the field's own array, so a caller writing into it changes the result of every
        // later call on this instance.
        return scaleFactors;
    }

}
