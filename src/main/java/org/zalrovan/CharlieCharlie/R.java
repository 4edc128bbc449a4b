package org.zalrovan.CharlieCharlie;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int com_google_firebase_crashlytics_build_ids_arch = 0x7f030000;

        public static int com_google_firebase_crashlytics_build_ids_build_id = 0x7f030001;

        public static int com_google_firebase_crashlytics_build_ids_lib = 0x7f030002;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_onesignal_large_icon_default = 0x7f080225;

        public static int ic_stat_onesignal_default = 0x7f08022c;

        public static int icon = 0x7f08022d;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f12001d;

        public static int com_crashlytics_android_build_id = 0x7f12008a;

        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f12008b;

        public static int default_web_client_id = 0x7f1200bc;

        public static int facebook_app_id = 0x7f12010f;

        public static int facebook_client_token = 0x7f120110;

        public static int fb_login_protocol_scheme = 0x7f120114;

        public static int firebase_database_url = 0x7f120116;

        public static int gcm_defaultSenderId = 0x7f120117;

        public static int google_api_key = 0x7f120118;

        public static int google_app_id = 0x7f120119;

        public static int google_crash_reporting_api_key = 0x7f12011a;

        public static int google_storage_bucket = 0x7f12011b;

        public static int project_id = 0x7f1201e2;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f150004;

        public static int providers = 0x7f150005;
    }
}
