/*
 * Holds fixed integer constants grouped by kind: attribute arrays with their index constants,
 * style ids and dimension ids. Nothing here is computed; the values must stay in step with the
 * resources they are read against. Within AttrIds each index constant names a position in the
 * array declared alongside it, while StyleIds and DimenIds hold single values used as they are.
 */
package companion.misc;

public final class ResourceIds {

    /**
     * Each array lists values in a fixed order, and each Prefix_name constant is the index of that
     * name's entry in the matching array; the constants are declared alphabetically, not in index
     * order.
     */
    public static final class AttrIds {
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        /**
         * Six entries, indexes 0 to 5: fontProviderAuthority reads entry 0, fontProviderPackage
         * entry 1, fontProviderQuery entry 2 and fontProviderFetchTimeout entry 5.
         */
        public static final int[] FontFamily = {
                2130772225,
                2130772226,
                2130772227,
                2130772228,
                2130772229,
                2130772230
        };
        /**
         * fontStyle is index 0, font index 1 and fontWeight index 2, all within the three-entry
         * FontFamilyFont array below.
         */
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int[] FontFamilyFont = {
                2130772231,
                2130772232,
                2130772233
        };
        /**
         * Eleven indexes, 0 to 10, into ProgressDrawable below; e.g. hpd_startColor at 0 picks its
         * first entry and hpd_markerColorSelected at 10 its last.
         */
        public static final int ProgressDrawable_hpd_backgroundColor = 3;
        public static final int ProgressDrawable_hpd_currentColor = 2;
        public static final int ProgressDrawable_hpd_endColor = 1;
        public static final int ProgressDrawable_hpd_markerColorNormal = 9;
        public static final int ProgressDrawable_hpd_markerColorSelected = 10;
        public static final int ProgressDrawable_hpd_markerIcon = 7;
        public static final int ProgressDrawable_hpd_markerMargin = 5;
        public static final int ProgressDrawable_hpd_markerText = 8;
        public static final int ProgressDrawable_hpd_markerType = 6;
        public static final int ProgressDrawable_hpd_startColor = 0;
        public static final int ProgressDrawable_hpd_strokeWidth = 4;
        /**
         * Length must stay 11 so every ProgressDrawable_ index above, up to 10, stays in bounds.
         */
        public static final int[] ProgressDrawable = {
                2130772276,
                2130772277,
                2130772278,
                2130772279,
                2130772280,
                2130772281,
                2130772282,
                2130772283,
                2130772284,
                2130772285,
                2130772286
        };
        /**
         * Indexes 1 to 5 into the six-entry ProgressView array; index 0 has no named constant
         * here.
         */
        public static final int ProgressView_hpv_activeProgressStyle = 5;
        public static final int ProgressView_hpv_exerciseProgressStyle = 4;
        public static final int ProgressView_hpv_progressSpace = 2;
        public static final int ProgressView_hpv_progressType = 1;
        public static final int ProgressView_hpv_stepProgressStyle = 3;
        /**
         * Six entries though only five are named, so entry 0 is reachable only by its position.
         */
        public static final int[] ProgressView = {
                2130772287,
                2130772288,
                2130772289,
                2130772290,
                2130772291,
                2130772292
        };
    }

    /**
     * Plain style ids used directly, not indexes into arrays; ProgressDrawable and ProgressView
     * here are separate values from the AttrIds arrays of the same names.
     */
    public static final class StyleIds {
        public static final int Widget_Compat_NotificationActionContainer = 2131493017;
        public static final int Widget_Compat_NotificationActionText = 2131493018;
        public static final int TextAppearance_Compat_Notification = 2131493009;
        public static final int TextAppearance_Compat_Notification_Info = 2131493010;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131493011;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131493230;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131493231;
        public static final int TextAppearance_Compat_Notification_Media = 2131493012;
        public static final int TextAppearance_Compat_Notification_Time = 2131493013;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131493014;
        public static final int TextAppearance_Compat_Notification_Title = 2131493015;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131493016;
        public static final int ProgressDrawable = 2131493164;
        public static final int ProgressDrawable_Active = 2131493165;
        public static final int ProgressDrawable_Exercise = 2131493167;
        public static final int ProgressDrawable_Step = 2131493169;
        public static final int ProgressView = 2131493171;
    }

    /**
     * Plain dimension ids, each used directly; the grouping by name prefix (compat_,
     * health_detail_, notification_) has no effect on the values.
     */
    public static final class DimenIds {
        public static final int compat_button_inset_horizontal_material = 2131427446;
        public static final int compat_button_inset_vertical_material = 2131427447;
        public static final int compat_button_padding_horizontal_material = 2131427448;
        public static final int compat_button_padding_vertical_material = 2131427449;
        public static final int compat_control_corner_material = 2131427450;
        public static final int health_detail_progress_single_size = 2131427537;
        public static final int health_detail_progress_size = 2131427538;
        public static final int health_detail_progress_space = 2131427539;
        public static final int health_detail_progress_text = 2131427541;
        public static final int health_detail_progress_text_bottom = 2131427542;
        public static final int notification_action_icon_size = 2131427695;
        public static final int notification_action_text_size = 2131427696;
        public static final int notification_big_circle_margin = 2131427697;
        public static final int notification_content_margin_start = 2131427354;
        public static final int notification_large_icon_height = 2131427702;
        public static final int notification_large_icon_width = 2131427703;
        public static final int notification_main_column_padding_top = 2131427355;
        public static final int notification_media_narrow_margin = 2131427356;
        public static final int notification_right_icon_size = 2131427704;
        public static final int notification_right_side_padding_top = 2131427352;
        public static final int notification_small_icon_background_padding = 2131427705;
        public static final int notification_small_icon_size_as_large = 2131427706;
        public static final int notification_subtext_size = 2131427707;
        public static final int notification_top_pad = 2131427709;
        public static final int notification_top_pad_large_text = 2131427710;
    }
}
