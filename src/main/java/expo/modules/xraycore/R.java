package expo.modules.xraycore;

public final class R {
    private R() {}

    public static final class xml {
        public static int xray_file_paths = 0x7f15000e;
        private xml() {}
    }
}
