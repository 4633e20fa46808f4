package com.torsazo.log;

public final class R {
    public static final class attr {
        public static final int font = 2130772232;
        public static final int fontProviderAuthority = 2130772225;
        public static final int fontProviderCerts = 2130772228;
        public static final int fontProviderFetchStrategy = 2130772229;
        public static final int fontProviderFetchTimeout = 2130772230;
        public static final int fontProviderPackage = 2130772226;
        public static final int fontProviderQuery = 2130772227;
        public static final int fontStyle = 2130772231;
        public static final int fontWeight = 2130772233;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131558400;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131689472;
        public static final int notification_icon_bg_color = 2131689730;
        public static final int notification_material_background_media_default_color = 2131689731;
        public static final int primary_text_default_material_dark = 2131689742;
        public static final int ripple_material_light = 2131689762;
        public static final int secondary_text_default_material_dark = 2131689768;
        public static final int secondary_text_default_material_light = 2131689769;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131427446;
        public static final int compat_button_inset_vertical_material = 2131427447;
        public static final int compat_button_padding_horizontal_material = 2131427448;
        public static final int compat_button_padding_vertical_material = 2131427449;
        public static final int compat_control_corner_material = 2131427450;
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

    public static final class drawable {
        public static final int notification_action_background = 2130838103;
        public static final int notification_bg = 2130838104;
        public static final int notification_bg_low = 2130838105;
        public static final int notification_bg_low_normal = 2130838106;
        public static final int notification_bg_low_pressed = 2130838107;
        public static final int notification_bg_normal = 2130838108;
        public static final int notification_bg_normal_pressed = 2130838109;
        public static final int notification_icon_background = 2130838111;
        public static final int notification_template_icon_bg = 2130838348;
        public static final int notification_template_icon_low_bg = 2130838349;
        public static final int notification_tile_bg = 2130838113;
        public static final int notify_panel_notification_icon_bg = 2130838114;
    }

    public static final class id {
        public static final int action0 = 2131821469;
        public static final int action_container = 2131821464;
        public static final int action_divider = 2131821473;
        public static final int action_image = 2131821465;
        public static final int action_text = 2131821466;
        public static final int actions = 2131821482;
        public static final int async = 2131820622;
        public static final int blocking = 2131820623;
        public static final int cancel_action = 2131821470;
        public static final int chronometer = 2131821478;
        public static final int end_padder = 2131821484;
        public static final int forever = 2131820624;
        public static final int icon = 2131820639;
        public static final int icon_group = 2131821483;
        public static final int info = 2131821479;
        public static final int italic = 2131820625;
        public static final int line1 = 2131820556;
        public static final int line3 = 2131820557;
        public static final int media_actions = 2131821472;
        public static final int normal = 2131820581;
        public static final int notification_background = 2131821480;
        public static final int notification_main_column = 2131821475;
        public static final int notification_main_column_container = 2131821474;
        public static final int right_icon = 2131821481;
        public static final int right_side = 2131821476;
        public static final int status_bar_latest_event_content = 2131821471;
        public static final int text = 2131820568;
        public static final int text2 = 2131820569;
        public static final int time = 2131821477;
        public static final int title = 2131820572;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131623941;
        public static final int status_bar_notification_info_maxnum = 2131623958;
    }

    public static final class layout {
        public static final int notification_action = 2130903298;
        public static final int notification_action_tombstone = 2130903299;
        public static final int notification_media_action = 2130903301;
        public static final int notification_media_cancel_action = 2130903302;
        public static final int notification_template_big_media = 2130903303;
        public static final int notification_template_big_media_custom = 2130903304;
        public static final int notification_template_big_media_narrow = 2130903305;
        public static final int notification_template_big_media_narrow_custom = 2130903306;
        public static final int notification_template_custom_big = 2130903307;
        public static final int notification_template_icon_group = 2130903308;
        public static final int notification_template_lines_media = 2130903309;
        public static final int notification_template_media = 2130903310;
        public static final int notification_template_media_custom = 2130903311;
        public static final int notification_template_part_chronometer = 2130903312;
        public static final int notification_template_part_time = 2130903313;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131230740;
    }

    public static final class style {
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
        public static final int Widget_Compat_NotificationActionContainer = 2131493017;
        public static final int Widget_Compat_NotificationActionText = 2131493018;
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130772225, 2130772226, 2130772227, 2130772228, 2130772229, 2130772230};
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] FontFamilyFont = {2130772231, 2130772232, 2130772233};
    }
}
