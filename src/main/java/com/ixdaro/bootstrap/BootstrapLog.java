package com.ixdaro.bootstrap;

import android.util.Log;

/** Logcat helper - everything lands on the main tag so it's easy to filter:
 *      adb logcat -s RiseBootstrap */
public final class BootstrapLog {
    private BootstrapLog() {}

    /**
     * Renaming the tag breaks the logcat filter shown above.
     */
    public static final String TAG = "RiseBootstrap";

    public static void i(String s) { Log.i(TAG, s); }
    public static void w(String s) { Log.w(TAG, s); }
    public static void e(String s) { Log.e(TAG, s); }
    public static void e(String s, Throwable t) { Log.e(TAG, s, t); }
}
