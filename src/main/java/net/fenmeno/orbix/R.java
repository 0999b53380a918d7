package net.fenmeno.orbix;

/** Resource ids referenced from the code and the manifest. */
public final class R {
    private R() {}

    public static final class style {
        public static int AppTheme = 2131558405;
        public static int Capture = 2131558562;
        private style() {}
    }

    public static final class drawable {
        public static int ic_bg = 2131099742;
        public static int ic_fg = 2131099749;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        private mipmap() {}
    }

    public static final class xml {
        public static int files = 2131689472;
        private xml() {}
    }
}
