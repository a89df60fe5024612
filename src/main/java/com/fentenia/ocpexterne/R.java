package com.fentenia.ocpexterne;

public final class R {
    private R() { }

    public static final class string {
        private string() { }
        public static int default_web_client_id = 2131361810;
        public static int gcm_defaultSenderId = 2131361812;
        public static int google_api_key = 2131361813;
        public static int google_app_id = 2131361814;
        public static int google_crash_reporting_api_key = 2131361815;
        public static int google_storage_bucket = 2131361816;
        public static int project_id = 2131361817;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher = 2130968597;
        public static int ic_push = 2130968598;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int brand_foreground = 2131230720;
        public static int brand_icon = 2131230721;
    }
}
