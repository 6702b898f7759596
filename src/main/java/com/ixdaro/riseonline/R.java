package com.ixdaro.riseonline;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int bootstrap_background = 2131230809;
        public static int bootstrap_bg = 2131230810;
        public static int bootstrap_button = 2131230811;
        public static int bootstrap_progress = 2131230812;
        public static int bootstrap_scrim = 2131230813;
        public static int icon = 2131230852;
        public static int splashscreen_l = 2131230870;
        public static int downloadimageh = 2131230841;
        public static int notify_panel_notification_icon_bg = 2131230865;
        public static int splashscreen_landscape = 2131230871;
    }

    public static final class style {
        private style() {}

        public static int ButtonBackground = 2131689634;
        public static int NotificationText = 2131689635;
        public static int NotificationTextSecondary = 2131689636;
        public static int NotificationTextShadow = 2131689637;
        public static int NotificationTitle = 2131689638;
        public static int Theme_Black_AppCompat_NoActionBar_FullScreen = 2131689749;
        public static int UnrealBaseTheme = 2131689762;
        public static int UnrealSplashTheme = 2131689763;
        public static int BootstrapTheme = 2131689633;
    }

    public static final class layout {
        private layout() {}

        public static int activity_prelaunch = 2131492892;
        public static int downloader_progress = 2131492894;
        public static int status_bar_ongoing_event_progress_bar = 2131492917;
    }

    public static final class xml {
        private xml() {}

        public static int game_mode_config = 2131820545;
    }

    public static final class id {
        private id() {}

        public static int appIcon = 2131296322;
        public static int approveCellular = 2131296323;
        public static int bootstrap_background = 2131296328;
        public static int bootstrap_buttons = 2131296329;
        public static int bootstrap_detail = 2131296330;
        public static int bootstrap_exit = 2131296331;
        public static int bootstrap_progress = 2131296332;
        public static int bootstrap_retry = 2131296333;
        public static int bootstrap_status = 2131296334;
        public static int bootstrap_verify = 2131296335;
        public static int bootstrap_version = 2131296336;
        public static int buttonRow = 2131296339;
        public static int cancelButton = 2131296340;
        public static int description = 2131296358;
        public static int downloaderDashboard = 2131296361;
        public static int notificationLayout = 2131296401;
        public static int pauseButton = 2131296408;
        public static int progressAsFraction = 2131296409;
        public static int progressAsPercentage = 2131296410;
        public static int progressAverageSpeed = 2131296411;
        public static int progressBar = 2131296412;
        public static int progressTimeRemaining = 2131296413;
        public static int progress_bar = 2131296414;
        public static int progress_bar_frame = 2131296415;
        public static int progress_text = 2131296418;
        public static int resumeOverCellular = 2131296421;
        public static int statusText = 2131296463;
        public static int textPausedParagraph1 = 2131296483;
        public static int textPausedParagraph2 = 2131296484;
        public static int time_remaining = 2131296488;
        public static int title = 2131296489;
        public static int wifiSettingsButton = 2131296504;
    }

    public static final class anim {
        private anim() {}

        public static int noaction = 2130771993;
    }

    public static final class string {
        private string() {}

        public static int state_fetching_url = 2131624053;
        public static int state_failed = 2131624048;
        public static int state_failed_fetching_url = 2131624050;
        public static int state_paused_wifi_unavailable = 2131624061;
        public static int kilobytes_per_second = 2131624040;
        public static int PERM_Caption_PermRequired = 2131623936;
        public static int notification_download_failed = 2131624042;
        public static int text_paused_cellular_2 = 2131624071;
        public static int bootstrap_btn_exit = 2131623981;
        public static int state_paused_by_request = 2131624055;
        public static int state_paused_sdcard_unavailable = 2131624059;
        public static int state_unknown = 2131624062;
        public static int PERM_Info_android_permission_READ_EXTERNAL_STORAGE = 2131623939;
        public static int text_paused_cellular = 2131624070;
        public static int state_paused_wifi_disabled = 2131624060;
        public static int PERM_Info_android_permission_GET_ACCOUNTS = 2131623938;
        public static int bootstrap_update_message = 2131624001;
        public static int time_remaining_notification = 2131624076;
        public static int bootstrap_btn_continue = 2131623980;
        public static int PERM_Quit = 2131623942;
        public static int bootstrap_btn_retry = 2131623982;
        public static int state_paused_network_setup_failure = 2131624056;
        public static int bootstrap_metered_title = 2131623992;
        public static int state_downloading = 2131624047;
        public static int text_validation_failed = 2131624073;
        public static int text_button_resume = 2131624067;
        public static int PERM_SettingsName_android_permission_GET_ACCOUNTS = 2131623944;
        public static int state_paused_roaming = 2131624058;
        public static int PERM_OK = 2131623941;
        public static int state_completed = 2131624045;
        public static int bootstrap_status_downloading = 2131623994;
        public static int text_button_resume_cellular = 2131624068;
        public static int text_button_cancel_verify = 2131624065;
        public static int state_failed_sdcard_full = 2131624051;
        public static int time_remaining = 2131624075;
        public static int app_id = 2131623977;
        public static int bootstrap_status_checking_version = 2131623993;
        public static int state_paused_network_unavailable = 2131624057;
        public static int bootstrap_error_disk = 2131623987;
        public static int PERM_SettingsName_android_permission_READ_EXTERNAL_STORAGE = 2131623945;
        public static int bootstrap_btn_verify = 2131623984;
        public static int text_verifying_download = 2131624074;
        public static int bootstrap_error_offline = 2131623990;
        public static int bootstrap_status_update_required = 2131623999;
        public static int state_connecting = 2131624046;
        public static int bootstrap_error_generic = 2131623988;
        public static int bootstrap_status_ready = 2131623997;
        public static int state_failed_unlicensed = 2131624052;
        public static int bootstrap_metered_message = 2131623991;
        public static int text_button_cancel = 2131624064;
        public static int state_idle = 2131624054;
        public static int text_validation_complete = 2131624072;
        public static int app_name = 2131623978;
        public static int bootstrap_update_title = 2131624002;
        public static int bootstrap_error_cancelled = 2131623985;
        public static int text_button_wifi_settings = 2131624069;
        public static int bootstrap_error_network = 2131623989;
        public static int state_failed_cancelled = 2131624049;
        public static int bootstrap_status_manifest = 2131623996;
        public static int PERM_Info_ApproveSettings = 2131623937;
        public static int bootstrap_status_verifying = 2131624000;
        public static int bootstrap_btn_update = 2131623983;
        public static int bootstrap_status_retrying = 2131623998;
        public static int PERM_Info_android_permission_WRITE_EXTERNAL_STORAGE = 2131623940;
        public static int bootstrap_status_finalizing = 2131623995;
        public static int bootstrap_error_corrupt = 2131623986;
        public static int bootstrap_app_name = 2131623979;
        public static int PERM_SettingsName_android_permission_WRITE_EXTERNAL_STORAGE = 2131623946;
        public static int text_button_pause = 2131624066;
        public static int PERM_Settings = 2131623943;
        public static int notification_download_complete = 2131624041;
    }

}
