package com.valrodex.onebuzz;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class drawable {
        private drawable() {}
        public static int alert_background = 2130968576;
        public static int ic_bell = 2130968598;
        public static int ic_launcher_background = 2130968599;
        public static int ic_launcher_foreground = 2130968600;
        public static int ic_launcher_monochrome = 2130968601;
        public static int ic_stat_bell = 2130968602;
    }

    public static final class style {
        private style() {}
        public static int Theme_OneBuzz = 2131427333;
        public static int Theme_OneBuzz_Alert = 2131427334;
    }

    public static final class raw {
        private raw() {}
        public static int buzz = 2131296256;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361792;
    }
}
