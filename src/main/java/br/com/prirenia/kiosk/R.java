package br.com.prirenia.kiosk;

/**
 * PrireNia Kiosk — resource IDs.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int home_url = 0x7f090009;
        public static int ingest_url = 0x7f09000a;
        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;
        private xml() {}
    }

    public static final class style {
        public static int Theme_PrireNia_Starting = 0x7f0a000e;
        public static int Theme_PrireNia = 0x7f0a000c;
        public static int Theme_PrireNia_Failsafe = 0x7f0a000d;
        private style() {}
    }

    public static final class drawable {
        public static int tv_banner = 0x7f040019;
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
        public static int splash_icon = 0x7f040018;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class color {
        public static int white = 0x7f02000a;
        public static int ink = 0x7f020005;
        public static int paper = 0x7f020008;
        public static int probe_blue = 0x7f020009;
        public static int failsafe_yellow = 0x7f020004;
        private color() {}
    }
}
