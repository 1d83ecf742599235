package im.zego.zpns_android_plugin_vivo;

public final class R {

    private R() {}

    public static final class string {

        public static int app_name = 2131623964;

        private string() {}
    }
}
