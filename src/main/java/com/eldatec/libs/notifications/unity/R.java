package com.eldatec.libs.notifications.unity;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int buttonSize = 2130903127;
        public static final int circleCrop = 2130903163;
        public static final int colorScheme = 2130903186;
        public static final int font = 2130903254;
        public static final int fontProviderAuthority = 2130903256;
        public static final int fontProviderCerts = 2130903257;
        public static final int fontProviderFetchStrategy = 2130903258;
        public static final int fontProviderFetchTimeout = 2130903259;
        public static final int fontProviderPackage = 2130903260;
        public static final int fontProviderQuery = 2130903261;
        public static final int fontStyle = 2130903262;
        public static final int fontWeight = 2130903264;
        public static final int imageAspectRatio = 2130903347;
        public static final int imageAspectRatioAdjust = 2130903348;
        public static final int scopeUris = 2130903438;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131034163;
        public static final int common_google_signin_btn_text_dark_default = 2131034164;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034165;
        public static final int common_google_signin_btn_text_dark_focused = 2131034166;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034167;
        public static final int common_google_signin_btn_text_light = 2131034168;
        public static final int common_google_signin_btn_text_light_default = 2131034169;
        public static final int common_google_signin_btn_text_light_disabled = 2131034170;
        public static final int common_google_signin_btn_text_light_focused = 2131034171;
        public static final int common_google_signin_btn_text_light_pressed = 2131034172;
        public static final int common_google_signin_btn_tint = 2131034173;
        public static final int notification_action_color_filter = 2131034282;
        public static final int notification_icon_bg_color = 2131034283;
        public static final int ripple_material_light = 2131034294;
        public static final int secondary_text_default_material_light = 2131034296;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099738;
        public static final int compat_button_inset_vertical_material = 2131099739;
        public static final int compat_button_padding_horizontal_material = 2131099740;
        public static final int compat_button_padding_vertical_material = 2131099741;
        public static final int compat_control_corner_material = 2131099742;
        public static final int notification_action_icon_size = 2131099882;
        public static final int notification_action_text_size = 2131099883;
        public static final int notification_background_icon_height = 2131099884;
        public static final int notification_background_icon_width = 2131099885;
        public static final int notification_background_right_padding = 2131099886;
        public static final int notification_battle_background_icon_height = 2131099887;
        public static final int notification_battle_background_icon_width = 2131099888;
        public static final int notification_big_circle_margin = 2131099889;
        public static final int notification_chest_starburst_marginEnd = 2131099890;
        public static final int notification_content_margin_start = 2131099891;
        public static final int notification_height = 2131099892;
        public static final int notification_icon_left_margin = 2131099893;
        public static final int notification_icon_size = 2131099894;
        public static final int notification_large_icon_height = 2131099895;
        public static final int notification_large_icon_width = 2131099896;
        public static final int notification_main_column_padding_top = 2131099897;
        public static final int notification_media_narrow_margin = 2131099898;
        public static final int notification_right_icon_size = 2131099899;
        public static final int notification_right_side_padding_top = 2131099900;
        public static final int notification_small_icon_background_padding = 2131099901;
        public static final int notification_small_icon_size_as_large = 2131099902;
        public static final int notification_starburst_height = 2131099903;
        public static final int notification_starburst_marginEnd = 2131099904;
        public static final int notification_starburst_marginTop = 2131099905;
        public static final int notification_starburst_width = 2131099906;
        public static final int notification_subtext_size = 2131099907;
        public static final int notification_top_pad = 2131099908;
        public static final int notification_top_pad_large_text = 2131099909;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165277;
        public static final int common_google_signin_btn_icon_dark = 2131165278;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165279;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165280;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165281;
        public static final int common_google_signin_btn_icon_disabled = 2131165282;
        public static final int common_google_signin_btn_icon_light = 2131165283;
        public static final int common_google_signin_btn_icon_light_focused = 2131165284;
        public static final int common_google_signin_btn_icon_light_normal = 2131165285;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131165286;
        public static final int common_google_signin_btn_text_dark = 2131165287;
        public static final int common_google_signin_btn_text_dark_focused = 2131165288;
        public static final int common_google_signin_btn_text_dark_normal = 2131165289;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131165290;
        public static final int common_google_signin_btn_text_disabled = 2131165291;
        public static final int common_google_signin_btn_text_light = 2131165292;
        public static final int common_google_signin_btn_text_light_focused = 2131165293;
        public static final int common_google_signin_btn_text_light_normal = 2131165294;
        public static final int common_google_signin_btn_text_light_normal_background = 2131165295;
        public static final int googleg_disabled_color_18 = 2131165302;
        public static final int googleg_standard_color_18 = 2131165303;
        public static final int ic_info_outline_white_18dp = 2131165349;
        public static final int ic_launcher = 2131165350;
        public static final int im_milky_way_01 = 2131165355;
        public static final int im_milky_way_02 = 2131165356;
        public static final int notification_action_background = 2131165360;
        public static final int notification_bg = 2131165361;
        public static final int notification_bg_low = 2131165362;
        public static final int notification_bg_low_normal = 2131165363;
        public static final int notification_bg_low_pressed = 2131165364;
        public static final int notification_bg_normal = 2131165365;
        public static final int notification_bg_normal_pressed = 2131165366;
        public static final int notification_icon_background = 2131165368;
        public static final int notification_template_icon_bg = 2131165369;
        public static final int notification_template_icon_low_bg = 2131165370;
        public static final int notification_tile_bg = 2131165371;
        public static final int notify_panel_notification_icon_bg = 2131165372;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int adjust_height = 2131230748;
        public static final int adjust_width = 2131230749;
        public static final int async = 2131230770;
        public static final int auto = 2131230777;
        public static final int background_icon;
        public static final int blocking = 2131230780;
        public static final int chronometer = 2131230797;
        public static final int dark = 2131230818;
        public static final int forever = 2131230852;
        public static final int icon = 2131230903;
        public static final int icon_group = 2131230904;
        public static final int icon_only = 2131230905;
        public static final int info = 2131230909;
        public static final int italic = 2131230912;
        public static final int light = 2131230917;
        public static final int line1 = 2131230919;
        public static final int line3 = 2131230920;
        public static final int none = 2131230945;
        public static final int normal = 2131230946;
        public static final int notification_background;
        public static final int notification_description;
        public static final int notification_icon;
        public static final int notification_main_column = 2131230950;
        public static final int notification_main_column_container = 2131230951;
        public static final int notification_title;
        public static final int right_icon = 2131230988;
        public static final int right_side = 2131230989;
        public static final int standard = 2131231045;
        public static final int text = 2131231059;
        public static final int text2 = 2131231060;
        public static final int time = 2131231070;
        public static final int title = 2131231071;
        public static final int wide = 2131231106;

        static {
            background_icon = 2131230778;
            notification_background = 2131230947;
            notification_description = 2131230948;
            notification_icon = 2131230949;
            notification_title = 2131230952;
        }

        private id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296264;
        public static final int status_bar_notification_info_maxnum = 2131296277;

        private integer() {
        }
    }

    public static final class layout {
        public static final int custom_notification_base;
        public static final int notification_action = 2131427436;
        public static final int notification_action_tombstone = 2131427437;
        public static final int notification_template_custom_big = 2131427444;
        public static final int notification_template_icon_group = 2131427445;
        public static final int notification_template_part_chronometer = 2131427449;
        public static final int notification_template_part_time = 2131427450;

        static {
            custom_notification_base = 2131427358;
        }

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689511;
        public static final int common_google_play_services_enable_button = 2131689517;
        public static final int common_google_play_services_enable_text = 2131689518;
        public static final int common_google_play_services_enable_title = 2131689519;
        public static final int common_google_play_services_install_button = 2131689520;
        public static final int common_google_play_services_install_text = 2131689521;
        public static final int common_google_play_services_install_title = 2131689522;
        public static final int common_google_play_services_notification_ticker = 2131689524;
        public static final int common_google_play_services_unknown_issue = 2131689525;
        public static final int common_google_play_services_unsupported_text = 2131689526;
        public static final int common_google_play_services_update_button = 2131689527;
        public static final int common_google_play_services_update_text = 2131689528;
        public static final int common_google_play_services_update_title = 2131689529;
        public static final int common_google_play_services_updating_text = 2131689530;
        public static final int common_google_play_services_wear_update_text = 2131689531;
        public static final int common_open_on_phone = 2131689532;
        public static final int common_signin_button_text = 2131689533;
        public static final int common_signin_button_text_long = 2131689534;
        public static final int status_bar_notification_info_overflow = 2131689693;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131755321;
        public static final int TextAppearance_Compat_Notification_Info = 2131755322;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755324;
        public static final int TextAppearance_Compat_Notification_Time = 2131755327;
        public static final int TextAppearance_Compat_Notification_Title = 2131755329;
        public static final int Widget_Compat_NotificationActionContainer = 2131755499;
        public static final int Widget_Compat_NotificationActionText = 2131755500;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FontFamily;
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
        public static final int[] FontFamilyFont;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] LoadingImageView;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        static {
            FontFamily = new int[]{2130903256, 2130903257, 2130903258, 2130903259, 2130903260, 2130903261};
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903254, 2130903262, 2130903263, 2130903264, 2130903568};
            LoadingImageView = new int[]{2130903163, 2130903347, 2130903348};
            SignInButton = new int[]{2130903127, 2130903186, 2130903438};
        }

        private styleable() {
        }
    }
}
