package com.renvevex.tinysplinej;

public final class R {
    public static final class string {
        public static final int app_name = 2131886271;
    }

    public static final class drawable {
        public static final int ic_launcher = 2131231146;
    }


    public static final class style {
        public static final int AppBaseTheme = 2131951627;

        public static final int AppTheme = 2131951628;
    }
}
