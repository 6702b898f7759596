package com.ixdaro.bootstrap;

/**
 * Bootstrapper configuration baked into this APK: which CDN serves the
 * package, which build this APK expects, and download tuning.
 */
public final class BootstrapConfig {
    private BootstrapConfig() {}

    public static final int MAJOR_VERSION = 1;
    public static final int SOURCE_VERSION = 18;
    /**
     * Compared with the buildId saved in BootstrapState.isReady. Changing it makes the device look
     * not ready until a run records the new id.
     */
    public static final String BUILD_ID = "v1.18";

    /** "Shipping", "Development", ... */
    public static final String DEPLOYMENT = "Shipping";
    public static final String PLATFORM = "Android";

    /** CDN base urls, tried in order. */
    public static final String[] CDN_BASE_URLS = {
            "cdn.game-downloads.example/dist-files/Shipping",
    };

    public static final int TIMEOUT_SECONDS = 30;
    public static final int FILE_RETRIES = 5;
    public static final int MANIFEST_RETRIES = 3;

    /** true = enforce AppVersion-Android.json (mandatory update check). */
    public static final boolean APP_VERSION_CHECK = true;

    /** Warn before a big download if the user is on a metered (cellular) network. */
    public static final int METERED_WARN_MB = 50;

    /** Minimum time the startup screen stays visible (milliseconds). */
    public static final int MIN_DISPLAY_MS = 1000;

    /** Parallel HTTP downloads. */
    public static final int PARALLEL_DOWNLOADS = 3;
}
