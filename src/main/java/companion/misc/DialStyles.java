/*
 * Supplies a watch-face style whose settings screens look up drawable, color and string resource
 * IDs by small integer indexes. The constructor fixes the capability flags inherited from
 * WatchFaceStyle, and each override then indexes one of the private arrays declared just before
 * it. An index outside an array's length throws ArrayIndexOutOfBoundsException rather than falling
 * back. Color lookups resolve IDs through the caller's Resources, and the two search methods run
 * the other way, mapping a resolved color back to the position it came from.
 */
package companion.misc;

import android.content.res.Resources;

public class DialStyles extends WatchFaceStyle {
    /**
     * Sets every flag once at construction; the name is the only value the caller supplies. Hands
     * and ticks are switched off, while date, dial, seconds and fixed size are switched on.
     */
    public DialStyles(String str) {
        setName(str);
        setHasTicks(false);
        setDefaultPic(true);
        setSecondColor(true);
        setShowDate(true);
        setDial(true);
        setKeduVisible(true);
        setKeduStyle(true);
        setPointerColorIndex(true);
        setPointerStyleIndex(true);
        setHasHands(false);
        setShowSeconds(true);
        setFixedSize(true);
    }

    /**
     * Four photo backgrounds, so a caller picking one by position uses 0 to 3.
     */
    private int[] photoBackgrounds = {com.torsazo.companion.R.drawable.my_photo_bg1,
         com.torsazo.companion.R.drawable.my_photo_bg2, com.torsazo.companion.R.drawable.my_photo_bg3, com.torsazo.companion.R.drawable.my_photo_bg4};

    /**
     * Returns the field array itself, not a copy, so a caller that writes into it changes what
     * every later call sees.
     */
    @Override
    public int[] getBackgroundDrawables() {
        return photoBackgrounds;
    }

    private int[] circleBgSet1 = {com.torsazo.companion.R.drawable.circle_whilt_bg, com.torsazo.companion.R.drawable.circle_black_bg};
    private int[] circleBgSet2 = {com.torsazo.companion.R.drawable.circle_whilt_bg, com.torsazo.companion.R.drawable.circle_black_bg};
    private int[] circleBgSet3 = {com.torsazo.companion.R.drawable.circle_whilt_bg, com.torsazo.companion.R.drawable.circle_black_bg};
    private int[] circleBgSet4 = {com.torsazo.companion.R.drawable.circle_whilt_bg, com.torsazo.companion.R.drawable.circle_black_bg};
    private int[] circleBgSet5 = {com.torsazo.companion.R.drawable.circle_whilt_bg, com.torsazo.companion.R.drawable.circle_black_bg};
    /**
     * Five dial groups, each holding the same pair (circle_whilt_bg at position 0, circle_black_bg
     * at position 1), so every valid group index gives identical drawables.
     */
    private int[][] circleBgGroups = {circleBgSet1, circleBgSet2, circleBgSet3, circleBgSet4, circleBgSet5};

    /**
     * Takes a group index from 0 to 4; 5 or more, or a negative index, throws.
     */
    @Override
    public int[] getDialDrawables(int index) {
        return circleBgGroups[index];
    }

    private int[] colorSet1 = {com.torsazo.companion.R.color.kedu1_color_white, com.torsazo.companion.R.color.kedu1_color_black};
    private int[] colorSet2 = {com.torsazo.companion.R.color.kedu1_color_white, com.torsazo.companion.R.color.kedu1_color_black};
    private int[] colorSet3 = {com.torsazo.companion.R.color.kedu1_color_white, com.torsazo.companion.R.color.kedu1_color_black};
    private int[] colorSet4 = {com.torsazo.companion.R.color.kedu1_color_white, com.torsazo.companion.R.color.kedu1_color_black};
    private int[] colorSet5 = {com.torsazo.companion.R.color.kedu1_color_white, com.torsazo.companion.R.color.kedu1_color_black};
    /**
     * Five color groups indexed like the dial groups, each pairing kedu1_color_white at position 0
     * with kedu1_color_black at position 1.
     */
    private int[][] colorGroups = {colorSet1, colorSet2, colorSet3, colorSet4, colorSet5};

    /**
     * Despite the method name, this resolves a color: index picks one of the five groups and
     * subIndex 0 or 1 picks within it. For example, getDimension(res, 3, 1) returns the resolved
     * kedu1_color_black.
     */
    @Override
    public int getDimension(Resources res, int index, int subIndex) {
        return res.getColor(colorGroups[index][subIndex]);
    }

    /**
     * Five pointer selectors, so a pointer position ranges from 0 to 4.
     */
    private int[] pointerStyles = {com.torsazo.companion.R.drawable.style_pointer_nomos_selector, com.torsazo.companion.R.drawable.style_pointer_hollow_selector,
        com.torsazo.companion.R.drawable.style_pointer_circle_selector, com.torsazo.companion.R.drawable.style_pointer_oblong_selector,
        com.torsazo.companion.R.drawable.style_pointer_number_selector};

    @Override
    public int[] getPointerDrawables() {
        return pointerStyles;
    }

    /**
     * Four graduation entries; the last one holds style_pointer_none_selector rather than a
     * graduation drawable.
     */
    private int[] graduationStyles = {com.torsazo.companion.R.drawable.style_graduation_roma_selector, com.torsazo.companion.R.drawable.style_graduation_classic_selector,
        com.torsazo.companion.R.drawable.style_graduation_straight_selector, com.torsazo.companion.R.drawable.style_pointer_none_selector};

    @Override
    public int[] getGraduationDrawables() {
        return graduationStyles;
    }

    private int[] circleBgSet6 = {com.torsazo.companion.R.drawable.circle_whilt_bg, com.torsazo.companion.R.drawable.circle_black_bg};
    private int[] circleBgSet7 = {com.torsazo.companion.R.drawable.circle_whilt_bg, com.torsazo.companion.R.drawable.circle_black_bg};
    private int[] circleBgSet8 = {com.torsazo.companion.R.drawable.circle_whilt_bg, com.torsazo.companion.R.drawable.circle_black_bg};
    private int[] circleBgSet9 = {com.torsazo.companion.R.drawable.circle_whilt_bg, com.torsazo.companion.R.drawable.circle_black_bg};
    private int[] circleBgSet10 = {com.torsazo.companion.R.drawable.circle_whilt_bg, com.torsazo.companion.R.drawable.circle_black_bg};
    /**
     * A second set of five groups with the same drawable pair as circleBgGroups.
     * getIndicatorDrawables reads this set, so indicator and dial drawables can be changed
     * independently.
     */
    private int[][] circleBgSetGroups = {circleBgSet6, circleBgSet7, circleBgSet8, circleBgSet9, circleBgSet10};

    @Override
    public int[] getIndicatorDrawables(int index) {
        return circleBgSetGroups[index];
    }

    /**
     * kedu1Colors and kedu2Colors are parallel: findKeduIndex reads position j of both together,
     * so they must keep the same length and order.
     */
    private int[] kedu1Colors = {com.torsazo.companion.R.color.kedu1_color_white, com.torsazo.companion.R.color.kedu1_color_black};
    private int[] kedu2Colors = {com.torsazo.companion.R.color.kedu2_color_white, com.torsazo.companion.R.color.kedu2_color_black};

    /**
     * colorIndex is 0 or 1. Passing findKeduIndex's result back here yields the kedu1 color at
     * that same position.
     */
    @Override
    public int getKedu1Color(Resources res, int colorIndex) {
        return res.getColor(kedu1Colors[colorIndex]);
    }

    @Override
    public int getKedu2Color(Resources res, int colorIndex) {
        return res.getColor(kedu2Colors[colorIndex]);
    }

    /**
     * Resolves each entry of both parallel arrays and returns the first j where either one equals
     * recent. A color found in neither array also yields 0, so a miss looks the same as a match at
     * position 0. Example: if recent is the resolved kedu2_color_black, j = 0 fails both tests and
     * j = 1 matches, giving 1.
     */
    @Override
    public int findKeduIndex(Resources res, int recent) {
        int result = 0;
        for (int j = 0; j < kedu1Colors.length; j++) {
            if (res.getColor(kedu1Colors[j]) == recent || res.getColor(kedu2Colors[j]) == recent) {
                result = j;
                break;
            }
        }
        return result;
    }

    /**
     * Ten seconds-color backgrounds listed in the same numbered order as secondsColors, so
     * position k in one corresponds to position k in the other.
     */
    private int[] secondsColorBgs = {com.torsazo.companion.R.drawable.circle_seconds_color_1_bg, com.torsazo.companion.R.drawable.circle_seconds_color_2_bg,
         com.torsazo.companion.R.drawable.circle_seconds_color_3_bg, com.torsazo.companion.R.drawable.circle_seconds_color_4_bg,
         com.torsazo.companion.R.drawable.circle_seconds_color_5_bg, com.torsazo.companion.R.drawable.circle_seconds_color_6_bg,
         com.torsazo.companion.R.drawable.circle_seconds_color_7_bg, com.torsazo.companion.R.drawable.circle_seconds_color_8_bg,
         com.torsazo.companion.R.drawable.circle_seconds_color_9_bg, com.torsazo.companion.R.drawable.circle_seconds_color_10_bg
    };
    /**
     * Only one group exists, so getSecondsColorDrawables accepts index 0 alone; any other index
     * throws.
     */
    private int[][] secondsColorBgGroups = {secondsColorBgs};

    @Override
    public int[] getSecondsColorDrawables(int index) {
        return secondsColorBgGroups[index];
    }

    private int[] secondsColors = {com.torsazo.companion.R.color.seconds_color_1, com.torsazo.companion.R.color.seconds_color_2,
         com.torsazo.companion.R.color.seconds_color_3, com.torsazo.companion.R.color.seconds_color_4,
         com.torsazo.companion.R.color.seconds_color_5, com.torsazo.companion.R.color.seconds_color_6,
         com.torsazo.companion.R.color.seconds_color_7, com.torsazo.companion.R.color.seconds_color_8,
         com.torsazo.companion.R.color.seconds_color_9, com.torsazo.companion.R.color.seconds_color_10};
    private int[][] secondsColorGroups = {secondsColors};

    /**
     * Only group 0 exists, so colorIndex must be 0, and subIndex picks one of the ten seconds
     * colors, 0 to 9.
     */
    @Override
    public int getKeduColor(Resources res, int colorIndex, int subIndex) {
        return res.getColor(secondsColorGroups[colorIndex][subIndex]);
    }

    /**
     * Linear search over the ten resolved seconds colors that returns the first matching position.
     * An unmatched color returns 0, the same as a match on seconds_color_1. If two entries resolve
     * to the same value, the lower position wins.
     */
    @Override
    public int getWeekColor(Resources res, int recent) {
        int result = 0;
        for (int j = 0; j < secondsColors.length; j++) {
            if (res.getColor(secondsColors[j]) == recent) {
                result = j;
                break;
            }
        }
        return result;
    }

    /**
     * With-date label pairs: element 0 is a major-tick string and element 1 a minor-tick string.
     * The fourth pair is tic_none twice.
     */
    private int[] majorMinorLabels1 = {com.torsazo.companion.R.string.tic_kedu_major_style2, com.torsazo.companion.R.string.tic_kedu_minor_style1};
    private int[] majorMinorLabels2 = {com.torsazo.companion.R.string.tic_kedu_major_style1, com.torsazo.companion.R.string.tic_kedu_minor_style2};
    private int[] majorMinorLabels3 = {com.torsazo.companion.R.string.tic_kedu_major_style3, com.torsazo.companion.R.string.tic_kedu_minor_style2};
    private int[] noLabels1 = {com.torsazo.companion.R.string.tic_none, com.torsazo.companion.R.string.tic_none};
    private int[][] majorMinorLabelGroups = {majorMinorLabels1, majorMinorLabels2, majorMinorLabels3, noLabels1,};

    /**
     * No-date pairs that must stay row-aligned with the with-date table, because getKeduStrings
     * checks the index only against majorMinorLabelGroups' length before reading both tables.
     */
    private int[] noDateLabels1 = {com.torsazo.companion.R.string.tic_kedu_major_style2_no_date, com.torsazo.companion.R.string.tic_kedu_minor_style1};
    private int[] noDateLabels2 = {com.torsazo.companion.R.string.tic_kedu_major_style1_no_date, com.torsazo.companion.R.string.tic_kedu_minor_style2};
    private int[] noDateLabels3 = {com.torsazo.companion.R.string.tic_kedu_major_style3_no_date, com.torsazo.companion.R.string.tic_kedu_minor_style2};
    private int[] noDateLabels4 = {com.torsazo.companion.R.string.tic_none, com.torsazo.companion.R.string.tic_none};
    private int[][] noDateLabelGroups = {noDateLabels1, noDateLabels2, noDateLabels3, noDateLabels4,};

    /**
     * Builds a new two-element array on each call, taking each slot from the with-date or no-date
     * table according to showDate. An index of 4 or more returns null; a negative index passes the
     * check and then throws. Example: index 0 with showDate false gives
     * {tic_kedu_major_style2_no_date, tic_kedu_minor_style1}.
     */
    @Override
    public int[] getKeduStrings(int index, boolean showDate) {
        return index < majorMinorLabelGroups.length ? new int[]{showDate ? majorMinorLabelGroups[index][0] : noDateLabelGroups[index][0],
            showDate ? majorMinorLabelGroups[index][1] : noDateLabelGroups[index][1]} : null;
    }

    private int secondStyle1 = com.torsazo.companion.R.string.my_photo_second_style1;
    private int secondStyle2 = com.torsazo.companion.R.string.my_photo_second_style2;
    private int secondStyle3 = com.torsazo.companion.R.string.my_photo_second_style3;
    private int secondStyle4 = com.torsazo.companion.R.string.my_photo_second_style4;
    private int secondStyleNone = com.torsazo.companion.R.string.tic_none;
    /**
     * Five second-style labels, with tic_none at index 4. getDefaultIndex returns one of these
     * string resource IDs, not a position.
     */
    private int[] secondStyles = {secondStyle1, secondStyle2, secondStyle3, secondStyle4, secondStyleNone};

    @Override
    public int getDefaultIndex(int index) {
        return secondStyles[index];
    }

    /**
     * Returns 1 only for index 1, and 0 for every other value, including negative and out-of-range
     * ones.
     */
    @Override
    public int getMarkerIndex(int index) {
        int marker = 0;
        switch (index) {
            case 1:
                marker = 1;
                break;
            default:
                break;
        }
        return marker;
    }

    private int hourStyle1 = com.torsazo.companion.R.string.my_photo_hour_style1;
    private int hourStyle2 = com.torsazo.companion.R.string.my_photo_hour_style2;
    private int hourStyle3 = com.torsazo.companion.R.string.my_photo_hour_style3;
    private int hourStyle4 = com.torsazo.companion.R.string.my_photo_hour_style4;
    private int hourStyleNone = com.torsazo.companion.R.string.tic_none;
    /**
     * Hour-style labels laid out like secondStyles; getRingIndex accepts index 0 to 4 and returns
     * a string resource ID.
     */
    private int[] hourStyles = {hourStyle1, hourStyle2, hourStyle3, hourStyle4, hourStyleNone};

    @Override
    public int getRingIndex(int index) {
        return hourStyles[index];
    }

    private int minuteStyle1 = com.torsazo.companion.R.string.my_photo_minute_style1;
    private int minuteStyle2 = com.torsazo.companion.R.string.my_photo_minute_style2;
    private int minuteStyle3 = com.torsazo.companion.R.string.my_photo_minute_style3;
    private int minuteStyle4 = com.torsazo.companion.R.string.my_photo_minute_style4;
    private int minuteStyleNone = com.torsazo.companion.R.string.tic_none;
    /**
     * Minute-style labels with the same layout; getSubIndex accepts index 0 to 4.
     */
    private int[] minuteStyles = {minuteStyle1, minuteStyle2, minuteStyle3, minuteStyle4, minuteStyleNone};

    @Override
    public int getSubIndex(int index) {
        return minuteStyles[index];
    }

    private int[] moshaBgs =  {com.torsazo.companion.R.drawable.tic_mosha_bg_white, com.torsazo.companion.R.drawable.tic_mosha_fov_thick_white, com.torsazo.companion.R.drawable.circle_whilt_bg};
}
