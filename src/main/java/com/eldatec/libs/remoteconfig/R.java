package com.eldatec.libs.remoteconfig;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int adSize = 2130903074;
        public static final int adSizes = 2130903075;
        public static final int adUnitId = 2130903076;
        public static final int buttonSize = 2130903127;
        public static final int circleCrop = 2130903163;
        public static final int colorScheme = 2130903186;
        public static final int imageAspectRatio = 2130903347;
        public static final int imageAspectRatioAdjust = 2130903348;
        public static final int scopeUris = 2130903438;

        private attr() {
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

        private color() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165277;
        public static final int common_google_signin_btn_icon_dark = 2131165278;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165279;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165280;
        public static final int common_google_signin_btn_icon_light = 2131165283;
        public static final int common_google_signin_btn_icon_light_focused = 2131165284;
        public static final int common_google_signin_btn_icon_light_normal = 2131165285;
        public static final int common_google_signin_btn_text_dark = 2131165287;
        public static final int common_google_signin_btn_text_dark_focused = 2131165288;
        public static final int common_google_signin_btn_text_dark_normal = 2131165289;
        public static final int common_google_signin_btn_text_light = 2131165292;
        public static final int common_google_signin_btn_text_light_focused = 2131165293;
        public static final int common_google_signin_btn_text_light_normal = 2131165294;
        public static final int ic_launcher = 2131165350;

        private drawable() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131230748;
        public static final int adjust_width = 2131230749;
        public static final int auto = 2131230777;
        public static final int dark = 2131230818;
        public static final int icon_only = 2131230905;
        public static final int light = 2131230917;
        public static final int none = 2131230945;
        public static final int standard = 2131231045;
        public static final int wide = 2131231106;

        private id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296264;

        private integer() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689511;
        public static final int common_google_play_services_enable_button = 2131689517;
        public static final int common_google_play_services_enable_text = 2131689518;
        public static final int common_google_play_services_enable_title = 2131689519;
        public static final int common_google_play_services_install_button = 2131689520;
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

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131755384;

        private style() {
        }
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] AdsAttrs = new int[]{2130903074, 2130903075, 2130903076};
        public static final int[] LoadingImageView = new int[]{2130903163, 2130903347, 2130903348};
        public static final int[] SignInButton = new int[]{2130903127, 2130903186, 2130903438};

        private styleable() {
        }
    }
}
