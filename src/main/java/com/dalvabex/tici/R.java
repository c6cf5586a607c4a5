package com.dalvabex.tici;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int deepBottom = 2131034158;
        public static int deepTop = 2131034159;
        public static int pageBg = 2131034184;
        public static int splashBg = 2131034199;
        public static int v3Amber = 2131034208;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165280;
        public static int ic_splash_blank = 2131165281;
        public static int splash = 2131165296;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131558431;
        public static int custom_url_scheme = 2131558439;
        public static int package_name = 2131558441;
        public static int title_activity_main = 2131558444;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int PermProxyTheme = 2131624107;
    }
    public static final class xml {
        private xml() {}
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
    }
}
