package com.zalrinix.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130837508;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_icon_scheme_a = 2130968576;
        public static int ic_launcher_foreground = 2130968583;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_description = 2131296260;
        public static int app_name = 2131296261;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_AndroidRepairAssistant = 2131361800;

        private style() {
        }
    }

    public static final class xml {
        public static int update_file_paths = 2131492864;

        private xml() {
        }
    }
}
