package co.uk.pellaren.smartconfig;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f05004c;
        public static int purple_500 = 0x7f05004d;
        public static int purple_700 = 0x7f05004e;
        public static int teal_200 = 0x7f05005b;
        public static int teal_700 = 0x7f05005c;
        public static int white = 0x7f050061;

        private color() {}
    }

    public static final class drawable {
        public static int baseline_bluetooth_24 = 0x7f07004f;
        public static int baseline_bluetooth_connected_24 = 0x7f070050;
        public static int ic_folder = 0x7f07005f;
        public static int ic_launcher_art = 0x7f070060;
        public static int ic_launcher_background = 0x7f070061;
        public static int ic_launcher_foreground = 0x7f070062;

        private drawable() {}
    }

    public static final class font {
        public static int inter_regular = 0x7f080000;
        public static int inter_semibold = 0x7f080001;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_SmartConfig = 0x7f0f010d;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;
        public static int network_security_config = 0x7f110003;

        private xml() {}
    }
}
