package im.zego.zpns_android_plugin_huawei;

public final class R {

    private R() {}

    public static final class color {
        public static int emui_color_gray_1 = 2131034163;
        public static int emui_color_gray_10 = 2131034164;
        public static int emui_color_gray_7 = 2131034165;

        private color() {}
    }

    public static final class id {
        public static int enable_service_text = 2131230888;

        private id() {}
    }

    public static final class layout {

        public static int activity_endisable_service = 2131427356;
        public static int hwpush_trans_activity = 2131427397;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int hms_apk_not_installed_hints = 2131624265;
        public static int hms_bindfaildlg_message = 2131624266;
        public static int hms_bindfaildlg_title = 2131624267;
        public static int hms_confirm = 2131624268;
        public static int hms_is_spoof = 2131624269;
        public static int hms_push_channel = 2131624270;
        public static int hms_spoof_hints = 2131624273;
        public static int push_cat_body = 2131624275;
        public static int push_cat_head = 2131624276;


        private string() {}
    }

    public static final class style {
        public static int Base_Translucent = 2131689636;
        private style() {
        }
    }
}
