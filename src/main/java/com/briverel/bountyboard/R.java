package com.briverel.bountyboard;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0b0001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f050009;
        public static int ic_launcher_foreground = 0x7f05000a;
        public static int ic_splash_diamond = 0x7f05000b;
        public static int ic_stat_diamond = 0x7f05000c;
    }

    public static final class font {
        private font() {}

        public static int fraunces_bold = 0x7f060000;
        public static int fraunces_regular = 0x7f060001;
        public static int fraunces_semibold = 0x7f060002;
        public static int schibsted_bold = 0x7f060003;
        public static int schibsted_medium = 0x7f060004;
        public static int schibsted_regular = 0x7f060005;
        public static int spline_mono_bold = 0x7f060006;
        public static int spline_mono_medium = 0x7f060007;
        public static int spline_mono_regular = 0x7f060008;
    }

    public static final class color {
        private color() {}

        public static int brand_ink = 0x7f030003;
        public static int brand_surface2 = 0x7f030005;
        public static int brand_accent = 0x7f030002;
        public static int brand_paper = 0x7f030004;
    }

    public static final class style {
        private style() {}

        public static int Theme_BountyBoard = 0x7f0c0011;
        public static int Theme_BountyBoard_Splash = 0x7f0c0012;
    }
}
