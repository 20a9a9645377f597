package com.nordarix.app;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
        public static int rns_ios_from_right_background_close = 2130772030;
        public static int rns_ios_from_right_background_open = 2130772031;
        public static int rns_ios_from_right_foreground_close = 2130772032;
        public static int rns_ios_from_right_foreground_open = 2130772033;
    }

    public static final class color {
        private color() {}
        public static int activityBackground = 2131099675;
        public static int colorPrimary = 2131099703;
        public static int iconBackground = 2131099768;
        public static int splashscreen_background = 2131100610;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 2131230839;
        public static int assets_authbackground = 2131230840;
        public static int auth_background = 2131230841;
        public static int auth_icon = 2131230842;
        public static int avatar_cottonbunny = 2131230844;
        public static int avatar_instant992 = 2131230845;
        public static int avatar_lazzy2wice = 2131230846;
        public static int avatar_ruslan = 2131230847;
        public static int avatar_shitpost = 2131230848;
        public static int fox_frame_0 = 2131230886;
        public static int fox_frame_1 = 2131230887;
        public static int fox_frame_10 = 2131230888;
        public static int fox_frame_11 = 2131230889;
        public static int fox_frame_12 = 2131230890;
        public static int fox_frame_13 = 2131230891;
        public static int fox_frame_2 = 2131230892;
        public static int fox_frame_3 = 2131230893;
        public static int fox_frame_4 = 2131230894;
        public static int fox_frame_5 = 2131230895;
        public static int fox_frame_6 = 2131230896;
        public static int fox_frame_7 = 2131230897;
        public static int fox_frame_8 = 2131230898;
        public static int fox_frame_9 = 2131230899;
        public static int ic_launcher_background = 2131230916;
        public static int ic_launcher_fox_foreground = 2131230917;
        public static int ic_qs_tile = 2131230927;
        public static int icon_fox = 2131230932;
        public static int lm_basil = 2131230933;
        public static int lm_bigben = 2131230934;
        public static int lm_brandenburg = 2131230935;
        public static int lm_christ = 2131230936;
        public static int lm_colosseum = 2131230937;
        public static int lm_crowns = 2131230938;
        public static int lm_eiffel = 2131230939;
        public static int lm_liberty = 2131230940;
        public static int lm_mosque = 2131230941;
        public static int lm_tallinn = 2131230942;
        public static int lm_torii = 2131230943;
        public static int lm_windmill = 2131230944;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231005;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231006;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231007;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231008;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231009;
        public static int rn_edit_text_material = 2131231027;
        public static int splashscreen_logo = 2131231029;
        public static int sponsor_heart = 2131231030;
        public static int theme_default = 2131231032;
        public static int theme_happ = 2131231033;
        public static int theme_liquid = 2131231034;
        public static int theme_minimal = 2131231035;
        public static int theme_pickme = 2131231036;
        public static int theme_v2ray = 2131231037;
        public static int tv_banner = 2131231040;
    }

    public static final class integer {
        private integer() {}
        public static int activity_orientation = 2131361794;
        public static int react_native_dev_server_port = 2131361863;
    }

    public static final class interpolator {
        private interpolator() {}
        public static int glass_navigation_ease = 2131427335;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_fox = 2131689475;
        public static int ic_launcher_fox_round = 2131689476;
        public static int ic_launcher_monochrome = 2131689477;
        public static int ic_launcher_round = 2131689478;
    }

    public static final class raw {
        private raw() {}
        public static int keep = 2131820545;
        public static int keep_avatars = 2131820546;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131820547;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131820548;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131820549;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131820550;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131820551;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131820552;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131820553;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131820554;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131820555;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131820556;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131820557;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131820558;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131820559;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820560;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131820561;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820562;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131820563;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131820564;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131820565;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131886109;
        public static int expo_runtime_version = 2131886190;
        public static int gcm_defaultSenderId = 2131886205;
        public static int google_api_key = 2131886209;
        public static int google_app_id = 2131886210;
        public static int google_crash_reporting_api_key = 2131886211;
        public static int google_storage_bucket = 2131886212;
        public static int project_id = 2131886344;
        public static int react_native_dev_server_ip = 2131886346;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131951629;
        public static int Theme_App_SplashScreen = 2131952218;
    }
}
