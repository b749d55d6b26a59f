package androidx.fragment;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int fragment_fast_out_extra_slow_in = 2130771994;

        private anim() {
        }
    }

    public static final class attr {
        public static int alpha = 2130968621;
        public static int font = 2130968716;
        public static int fontProviderAuthority = 2130968718;
        public static int fontProviderCerts = 2130968719;
        public static int fontProviderFetchStrategy = 2130968720;
        public static int fontProviderFetchTimeout = 2130968721;
        public static int fontProviderPackage = 2130968722;
        public static int fontProviderQuery = 2130968723;
        public static int fontStyle = 2130968725;
        public static int fontVariationSettings = 2130968726;
        public static int fontWeight = 2130968727;
        public static int ttcIndex = 2130968878;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131099732;
        public static int notification_icon_bg_color = 2131099733;
        public static int ripple_material_light = 2131099743;
        public static int secondary_text_default_material_light = 2131099745;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165265;
        public static int compat_button_inset_vertical_material = 2131165266;
        public static int compat_button_padding_horizontal_material = 2131165267;
        public static int compat_button_padding_vertical_material = 2131165268;
        public static int compat_control_corner_material = 2131165269;
        public static int compat_notification_large_icon_max_height = 2131165270;
        public static int compat_notification_large_icon_max_width = 2131165271;
        public static int notification_action_icon_size = 2131165282;
        public static int notification_action_text_size = 2131165283;
        public static int notification_big_circle_margin = 2131165284;
        public static int notification_content_margin_start = 2131165285;
        public static int notification_large_icon_height = 2131165286;
        public static int notification_large_icon_width = 2131165287;
        public static int notification_main_column_padding_top = 2131165288;
        public static int notification_media_narrow_margin = 2131165289;
        public static int notification_right_icon_size = 2131165290;
        public static int notification_right_side_padding_top = 2131165291;
        public static int notification_small_icon_background_padding = 2131165292;
        public static int notification_small_icon_size_as_large = 2131165293;
        public static int notification_subtext_size = 2131165294;
        public static int notification_top_pad = 2131165295;
        public static int notification_top_pad_large_text = 2131165296;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131230875;
        public static int notification_bg = 2131230876;
        public static int notification_bg_low = 2131230877;
        public static int notification_bg_low_normal = 2131230878;
        public static int notification_bg_low_pressed = 2131230879;
        public static int notification_bg_normal = 2131230880;
        public static int notification_bg_normal_pressed = 2131230881;
        public static int notification_icon_background = 2131230882;
        public static int notification_template_icon_bg = 2131230883;
        public static int notification_template_icon_low_bg = 2131230884;
        public static int notification_tile_bg = 2131230885;
        public static int notify_panel_notification_icon_bg = 2131230886;

        private drawable() {
        }
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 2131296262;
        public static int accessibility_custom_action_0 = 2131296263;
        public static int accessibility_custom_action_1 = 2131296264;
        public static int accessibility_custom_action_10 = 2131296265;
        public static int accessibility_custom_action_11 = 2131296266;
        public static int accessibility_custom_action_12 = 2131296267;
        public static int accessibility_custom_action_13 = 2131296268;
        public static int accessibility_custom_action_14 = 2131296269;
        public static int accessibility_custom_action_15 = 2131296270;
        public static int accessibility_custom_action_16 = 2131296271;
        public static int accessibility_custom_action_17 = 2131296272;
        public static int accessibility_custom_action_18 = 2131296273;
        public static int accessibility_custom_action_19 = 2131296274;
        public static int accessibility_custom_action_2 = 2131296275;
        public static int accessibility_custom_action_20 = 2131296276;
        public static int accessibility_custom_action_21 = 2131296277;
        public static int accessibility_custom_action_22 = 2131296278;
        public static int accessibility_custom_action_23 = 2131296279;
        public static int accessibility_custom_action_24 = 2131296280;
        public static int accessibility_custom_action_25 = 2131296281;
        public static int accessibility_custom_action_26 = 2131296282;
        public static int accessibility_custom_action_27 = 2131296283;
        public static int accessibility_custom_action_28 = 2131296284;
        public static int accessibility_custom_action_29 = 2131296285;
        public static int accessibility_custom_action_3 = 2131296286;
        public static int accessibility_custom_action_30 = 2131296287;
        public static int accessibility_custom_action_31 = 2131296288;
        public static int accessibility_custom_action_4 = 2131296289;
        public static int accessibility_custom_action_5 = 2131296290;
        public static int accessibility_custom_action_6 = 2131296291;
        public static int accessibility_custom_action_7 = 2131296292;
        public static int accessibility_custom_action_8 = 2131296293;
        public static int accessibility_custom_action_9 = 2131296294;
        public static int action_container = 2131296302;
        public static int action_divider = 2131296304;
        public static int action_image = 2131296305;
        public static int action_text = 2131296311;
        public static int actions = 2131296312;
        public static int async = 2131296319;
        public static int blocking = 2131296323;
        public static int chronometer = 2131296329;
        public static int dialog_button = 2131296349;
        public static int forever = 2131296359;
        public static int fragment_container_view_tag = 2131296360;
        public static int icon = 2131296417;
        public static int icon_group = 2131296418;
        public static int info = 2131296425;
        public static int italic = 2131296426;
        public static int line1 = 2131296428;
        public static int line3 = 2131296429;
        public static int normal = 2131296439;
        public static int notification_background = 2131296440;
        public static int notification_main_column = 2131296441;
        public static int notification_main_column_container = 2131296442;
        public static int right_icon = 2131296452;
        public static int right_side = 2131296453;
        public static int special_effects_controller_view_tag = 2131296476;
        public static int tag_accessibility_actions = 2131296490;
        public static int tag_accessibility_clickable_spans = 2131296491;
        public static int tag_accessibility_heading = 2131296492;
        public static int tag_accessibility_pane_title = 2131296493;
        public static int tag_screen_reader_focusable = 2131296497;
        public static int tag_transition_group = 2131296499;
        public static int tag_unhandled_key_event_manager = 2131296500;
        public static int tag_unhandled_key_listeners = 2131296501;
        public static int text = 2131296503;
        public static int text2 = 2131296504;
        public static int time = 2131296507;
        public static int title = 2131296508;
        public static int view_tree_lifecycle_owner = 2131296519;
        public static int view_tree_saved_state_registry_owner = 2131296521;
        public static int view_tree_view_model_store_owner = 2131296522;
        public static int visible_removing_fragment_view_tag = 2131296523;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131361797;

        private integer() {
        }
    }

    public static final class layout {
        public static int custom_dialog = 2131492892;
        public static int notification_action = 2131492906;
        public static int notification_action_tombstone = 2131492907;
        public static int notification_template_custom_big = 2131492908;
        public static int notification_template_icon_group = 2131492909;
        public static int notification_template_part_chronometer = 2131492910;
        public static int notification_template_part_time = 2131492911;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131624005;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131689717;
        public static int TextAppearance_Compat_Notification_Info = 2131689718;
        public static int TextAppearance_Compat_Notification_Line2 = 2131689719;
        public static int TextAppearance_Compat_Notification_Time = 2131689720;
        public static int TextAppearance_Compat_Notification_Title = 2131689721;
        public static int Widget_Compat_NotificationActionContainer = 2131689830;
        public static int Widget_Compat_NotificationActionText = 2131689831;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968621, 2130968748};
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily = {2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968716, 2130968725, 2130968726, 2130968727, 2130968878};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int FontFamily_fontProviderSystemFontFamily = 6;
        public static int[] Fragment = {16842755, 16842960, 16842961};
        public static int Fragment_android_id = 1;
        public static int Fragment_android_name = 0;
        public static int Fragment_android_tag = 2;
        public static int[] FragmentContainerView = {16842755, 16842961};
        public static int FragmentContainerView_android_name = 0;
        public static int FragmentContainerView_android_tag = 1;
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] GradientColorItem = {16843173, 16844052};
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;

        private styleable() {
        }
    }

    public static final class animator {
        public static int fragment_close_enter = 2130837504;
        public static int fragment_close_exit = 2130837505;
        public static int fragment_fade_enter = 2130837506;
        public static int fragment_fade_exit = 2130837507;
        public static int fragment_open_enter = 2130837508;
        public static int fragment_open_exit = 2130837509;

        private animator() {
        }
    }
}
