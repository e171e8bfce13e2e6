package com.galronix.faucet;

public final class R {
    private R() {}

    public static final class drawable {
        public static int cga_app_icon = 2131230820;
        public static int ic_google_g = 2131230850;
        public static int ic_launcher = 2131230851;
        public static int ic_steps_notification = 2131230852;

        private drawable() {}
    }

    public static final class string {
        public static int backend_url = 2131623936;
        public static int default_web_client_id = 2131623994;
        public static int gcm_defaultSenderId = 2131624006;
        public static int google_api_key = 2131624010;
        public static int google_app_id = 2131624011;
        public static int google_crash_reporting_api_key = 2131624012;
        public static int google_storage_bucket = 2131624013;
        public static int project_id = 2131624028;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;

        private style() {}
    }
}
