package com.welrirel.recomp;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int driverButton = 0x7F08004F;
        public static int exportLogsButton = 0x7F080055;
        public static int fxaaButton = 0x7F080058;
        public static int importButton = 0x7F080061;
        public static int launcherPanel = 0x7F080064;
        public static int perfButton = 0x7F080075;
        public static int scaleButton = 0x7F08007C;
        public static int startButton = 0x7F080096;
        public static int status = 0x7F080097;
        public static int surfaceContainer = 0x7F08009A;
        public static int upscaleButton = 0x7F0800B6;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7F0B001C;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7F0C0000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7F0D001C;
        public static int import_iso = 0x7F0D0024;
        public static int start_game = 0x7F0D0026;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7F0E0005;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7F100000;
    }
}
