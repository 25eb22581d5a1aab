package com.welviren.agent;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int brand_accent = 2131099681;

        public static int brand_accent_bright = 2131099682;

        public static int brand_ground = 2131099683;

        public static int brand_ink = 2131099684;

        public static int brand_ink_dim = 2131099685;

        public static int brand_ink_faint = 2131099686;

        public static int brand_rule = 2131099687;

        public static int brand_surface = 2131099688;
    }

    public static final class drawable {
        private drawable() {}

        public static int brand_mark = 2131230799;

        public static int ic_banner = 2131230889;

        public static int ic_launcher_foreground = 2131230896;
    }

    public static final class id {
        private id() {}

        public static int autostartButton = 2131361856;

        public static int clearButton = 2131361867;

        public static int codeDisplay = 2131361868;

        public static int codeInput = 2131361869;

        public static int idleBranding = 2131361947;

        public static int idleNote = 2131361948;

        public static int pairButton = 2131361973;

        public static int pairingError = 2131361974;

        public static int pairingHint = 2131361975;

        public static int playerView = 2131361977;

        public static int screenOffOverlay = 2131361986;

        public static int setupButton = 2131362001;

        public static int statusOverlay = 2131362013;

        public static int versionSplash = 2131362047;

        public static int versionSplashCredit = 2131362048;

        public static int versionSplashLogo = 2131362049;

        public static int versionSplashSub = 2131362050;

        public static int versionSplashText = 2131362051;

        public static int versionSplashTitle = 2131362052;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;

        public static int activity_pairing = 2131558429;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;

        public static int autostart_button = 2131755037;

        public static int developer_credit = 2131755045;

        public static int idle_no_content = 2131755098;

        public static int player_reconnect_button = 2131755099;

        public static int support_label = 2131755102;

        public static int support_url = 2131755103;
    }

    public static final class style {
        private style() {}

        public static int Theme_Signage = 2131820847;

        public static int Theme_Signage_Fullscreen = 2131820848;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131951616;

        public static int device_admin = 2131951617;
    }
}
