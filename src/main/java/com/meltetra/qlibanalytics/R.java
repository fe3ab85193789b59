package com.meltetra.qlibanalytics;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int buttonSize = 2130903110;
        public static final int circleCrop = 2130903118;
        public static final int colorScheme = 2130903133;
        public static final int font = 2130903187;
        public static final int fontProviderAuthority = 2130903189;
        public static final int fontProviderCerts = 2130903190;
        public static final int fontProviderFetchStrategy = 2130903191;
        public static final int fontProviderFetchTimeout = 2130903192;
        public static final int fontProviderPackage = 2130903193;
        public static final int fontProviderQuery = 2130903194;
        public static final int fontStyle = 2130903195;
        public static final int fontWeight = 2130903197;
        public static final int imageAspectRatio = 2130903208;
        public static final int imageAspectRatioAdjust = 2130903209;
        public static final int scopeUris = 2130903364;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131034173;
        public static final int common_google_signin_btn_text_dark_default = 2131034174;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034175;
        public static final int common_google_signin_btn_text_dark_focused = 2131034176;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034177;
        public static final int common_google_signin_btn_text_light = 2131034178;
        public static final int common_google_signin_btn_text_light_default = 2131034179;
        public static final int common_google_signin_btn_text_light_disabled = 2131034180;
        public static final int common_google_signin_btn_text_light_focused = 2131034181;
        public static final int common_google_signin_btn_text_light_pressed = 2131034182;
        public static final int common_google_signin_btn_tint = 2131034183;
        public static final int notification_action_color_filter = 2131034241;
        public static final int notification_icon_bg_color = 2131034242;
        public static final int primary_text_default_material_dark = 2131034249;
        public static final int ripple_material_light = 2131034254;
        public static final int secondary_text_default_material_dark = 2131034255;
        public static final int secondary_text_default_material_light = 2131034256;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099733;
        public static final int compat_button_inset_vertical_material = 2131099734;
        public static final int compat_button_padding_horizontal_material = 2131099735;
        public static final int compat_button_padding_vertical_material = 2131099736;
        public static final int compat_control_corner_material = 2131099737;
        public static final int notification_action_icon_size = 2131099812;
        public static final int notification_action_text_size = 2131099813;
        public static final int notification_big_circle_margin = 2131099814;
        public static final int notification_content_margin_start = 2131099815;
        public static final int notification_large_icon_height = 2131099816;
        public static final int notification_large_icon_width = 2131099817;
        public static final int notification_main_column_padding_top = 2131099818;
        public static final int notification_media_narrow_margin = 2131099819;
        public static final int notification_right_icon_size = 2131099820;
        public static final int notification_right_side_padding_top = 2131099821;
        public static final int notification_small_icon_background_padding = 2131099822;
        public static final int notification_small_icon_size_as_large = 2131099823;
        public static final int notification_subtext_size = 2131099824;
        public static final int notification_top_pad = 2131099825;
        public static final int notification_top_pad_large_text = 2131099826;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165282;
        public static final int common_google_signin_btn_icon_dark = 2131165283;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165284;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165285;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165286;
        public static final int common_google_signin_btn_icon_disabled = 2131165287;
        public static final int common_google_signin_btn_icon_light = 2131165288;
        public static final int common_google_signin_btn_icon_light_focused = 2131165289;
        public static final int common_google_signin_btn_icon_light_normal = 2131165290;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131165291;
        public static final int common_google_signin_btn_text_dark = 2131165292;
        public static final int common_google_signin_btn_text_dark_focused = 2131165293;
        public static final int common_google_signin_btn_text_dark_normal = 2131165294;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131165295;
        public static final int common_google_signin_btn_text_disabled = 2131165296;
        public static final int common_google_signin_btn_text_light = 2131165297;
        public static final int common_google_signin_btn_text_light_focused = 2131165298;
        public static final int common_google_signin_btn_text_light_normal = 2131165299;
        public static final int common_google_signin_btn_text_light_normal_background = 2131165300;
        public static final int googleg_disabled_color_18 = 2131165302;
        public static final int googleg_standard_color_18 = 2131165303;
        public static final int notification_action_background = 2131165336;
        public static final int notification_bg = 2131165337;
        public static final int notification_bg_low = 2131165338;
        public static final int notification_bg_low_normal = 2131165339;
        public static final int notification_bg_low_pressed = 2131165340;
        public static final int notification_bg_normal = 2131165341;
        public static final int notification_bg_normal_pressed = 2131165342;
        public static final int notification_icon_background = 2131165343;
        public static final int notification_template_icon_bg = 2131165344;
        public static final int notification_template_icon_low_bg = 2131165345;
        public static final int notification_tile_bg = 2131165346;
        public static final int notify_panel_notification_icon_bg = 2131165347;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131230774;
        public static final int action_divider = 2131230776;
        public static final int action_image = 2131230777;
        public static final int action_text = 2131230783;
        public static final int actions = 2131230784;
        public static final int adjust_height = 2131230799;
        public static final int adjust_width = 2131230800;
        public static final int async = 2131230809;
        public static final int auto = 2131230810;
        public static final int blocking = 2131230814;
        public static final int chronometer = 2131230833;
        public static final int dark = 2131230847;
        public static final int forever = 2131230872;
        public static final int icon = 2131230886;
        public static final int icon_group = 2131230887;
        public static final int icon_only = 2131230888;
        public static final int info = 2131230897;
        public static final int italic = 2131230899;
        public static final int light = 2131230908;
        public static final int line1 = 2131230909;
        public static final int line3 = 2131230910;
        public static final int none = 2131230967;
        public static final int normal = 2131230968;
        public static final int notification_background = 2131230969;
        public static final int notification_main_column = 2131230970;
        public static final int notification_main_column_container = 2131230971;
        public static final int right_icon = 2131230987;
        public static final int right_side = 2131230988;
        public static final int standard = 2131231019;
        public static final int tag_transition_group = 2131231029;
        public static final int text = 2131231032;
        public static final int text2 = 2131231033;
        public static final int time = 2131231044;
        public static final int title = 2131231045;
        public static final int wide = 2131231056;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296268;
        public static final int google_play_services_version = 2131296272;
        public static final int status_bar_notification_info_maxnum = 2131296276;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131427397;
        public static final int notification_action_tombstone = 2131427398;
        public static final int notification_template_custom_big = 2131427399;
        public static final int notification_template_icon_group = 2131427400;
        public static final int notification_template_part_chronometer = 2131427401;
        public static final int notification_template_part_time = 2131427402;

        private layout() {
        }
    }

    public static final class raw {
        public static final int certificate = 2131558400;

        private raw() {
        }
    }

    public static final class string {
        public static final int QLY_VERSION;
        public static final int app_name = 2131623974;
        public static final int common_google_play_services_enable_button = 2131623977;
        public static final int common_google_play_services_enable_text = 2131623978;
        public static final int common_google_play_services_enable_title = 2131623979;
        public static final int common_google_play_services_install_button = 2131623980;
        public static final int common_google_play_services_install_text = 2131623981;
        public static final int common_google_play_services_install_title = 2131623982;
        public static final int common_google_play_services_notification_channel_name = 2131623983;
        public static final int common_google_play_services_notification_ticker = 2131623984;
        public static final int common_google_play_services_unknown_issue = 2131623985;
        public static final int common_google_play_services_unsupported_text = 2131623986;
        public static final int common_google_play_services_update_button = 2131623987;
        public static final int common_google_play_services_update_text = 2131623988;
        public static final int common_google_play_services_update_title = 2131623989;
        public static final int common_google_play_services_updating_text = 2131623990;
        public static final int common_google_play_services_wear_update_text = 2131623991;
        public static final int common_open_on_phone = 2131623992;
        public static final int common_signin_button_text = 2131623993;
        public static final int common_signin_button_text_long = 2131623994;
        public static final int status_bar_notification_info_overflow = 2131624044;

        static {
            QLY_VERSION = 2131623938;
        }

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689718;
        public static final int TextAppearance_Compat_Notification_Info = 2131689719;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689720;
        public static final int TextAppearance_Compat_Notification_Time = 2131689721;
        public static final int TextAppearance_Compat_Notification_Title = 2131689722;
        public static final int Widget_Compat_NotificationActionContainer = 2131689832;
        public static final int Widget_Compat_NotificationActionText = 2131689833;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, R.attr.font, R.attr.fontStyle, 2130903196, R.attr.fontWeight, 2130903437};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] LoadingImageView = new int[]{R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = new int[]{R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        private styleable() {
        }
    }
}
