package com.ixdaro.bootstrap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.json.JSONObject;

/**
 * Mandatory-update check.
 *
 * Reads AppVersion-Android.json from the CDN, for example:
 *
 *   {
 *     "minVersionCode": 38,
 *     "minVersion": "1.27",
 *     "storeUrl": "https://play.google.com/store/apps/details?id=..."
 *   }
 *
 * If the installed app's versionCode is below minVersionCode, an update is
 * required: we hand off to the Play Store via Play In-App Updates
 * (IMMEDIATE - blocking, the user cannot dismiss it), or open the store page.
 *
 * Offline, or when the file cannot be fetched or parsed, fetch() returns null
 * and no update is required.
 */
public final class AppVersionCheck {
    private AppVersionCheck() {}

    /** Request code used for the Play update flow. */
    public static final int REQUEST_CODE_UPDATE = 80042;

    public static final class Info {
        public long minVersionCode = 0;
        public String minVersion = "";
        public String storeUrl = "";
    }

    /** Fetch and parse AppVersion-Android.json. Tries every CDN base url.
     *  Returns null on any error (offline, missing file, bad json). */
    public static Info fetch(Context ctx) {
        // Offline is checked before any request, so no CDN is contacted and the result is null,
        // which isUpdateRequired treats as "no update required".
        if (!BootstrapDownloader.isNetworkAvailable(ctx)) {
            BootstrapLog.w("AppVersion fetch skipped: offline");
            return null;
        }
        // The first base that returns parseable JSON wins. A failure on one base moves on to the
        // next, and if every base fails the result is null.
        for (String base : BootstrapConfig.CDN_BASE_URLS) {
            String url = BootstrapDownloader.normalizeUrl(base) + "/AppVersion-Android.json";
            url = BootstrapDownloader.cacheBust(url);
            try {
                String body = BootstrapDownloader.httpGetText(url, 10000);
                JSONObject o = new JSONObject(body);
                Info info = new Info();
                // Missing fields fall back to 0 and "". A minVersionCode of 0 never requires an
                // update.
                info.minVersionCode = o.optLong("minVersionCode", 0);
                info.minVersion = o.optString("minVersion", "");
                info.storeUrl = o.optString("storeUrl", "");
                BootstrapLog.i("AppVersion: minVersionCode=" + info.minVersionCode
                        + " minVersion=" + info.minVersion);
                return info;
            } catch (Exception e) {
                BootstrapLog.w("AppVersion fetch skipped (" + url + "): " + e.getMessage());
            }
        }
        return null;
    }

    /** Installed versionCode (modern codes can exceed Integer range, hence long). */
    public static long installedVersionCode(Activity activity) {
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            return pi.getLongVersionCode();
        } catch (Exception e) {
            return Long.MAX_VALUE; // cannot determine -> do not block the user
        }
    }

    /** True if the installed app must be updated before the engine can run. */
    public static boolean isUpdateRequired(Activity activity, Info info) {
        // Null info or minVersionCode <= 0 never blocks. With minVersionCode 38, installed 37
        // returns true and installed 38 returns false; an unreadable version code (Long.MAX_VALUE)
        // always returns false.
        return info != null && info.minVersionCode > 0
                && installedVersionCode(activity) < info.minVersionCode;
    }

    /**
     * Trigger a blocking (IMMEDIATE) Play Store update.
     *  onUnavailable runs when the update cannot be started after the request.
     *  @return true if the update info request was issued, false if Play In-App
     *          Updates are unavailable - in that case the caller falls back to openStore().
     */
    public static boolean startImmediateUpdate(final Activity activity, final Runnable onUnavailable) {
        try {
            final AppUpdateManager manager = AppUpdateManagerFactory.create(activity);
            // The result arrives later in a listener. Returning true only means the request was
            // sent, not that the update started.
            manager.getAppUpdateInfo()
                    .addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                        @Override
                        public void onSuccess(AppUpdateInfo info) {
                            try {
                                int avail = info.updateAvailability();
                                // An update already in progress counts as available, so the flow
                                // is resumed instead of reported as unavailable.
                                boolean available = avail == UpdateAvailability.UPDATE_AVAILABLE
                                        || avail == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
                                if (available && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                    // The outcome is delivered to the activity's onActivityResult
                                    // under REQUEST_CODE_UPDATE.
                                    manager.startUpdateFlowForResult(
                                            info, activity,
                                            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                                            REQUEST_CODE_UPDATE);
                                } else {
                                    BootstrapLog.w("Play update not available/allowed (availability=" + avail + ")");
                                    // onUnavailable must be non-null. For one call it runs at most
                                    // once, from exactly one of the three failure paths.
                                    onUnavailable.run();
                                }
                            } catch (Exception e) {
                                BootstrapLog.w("Play update flow failed: " + e.getMessage());
                                onUnavailable.run();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            BootstrapLog.w("Play getAppUpdateInfo failed: " + e.getMessage());
                            onUnavailable.run();
                        }
                    });
            return true;
        } catch (Throwable t) {
            BootstrapLog.w("Play In-App Update unavailable: " + t);
            return false;
        }
    }

    /** Fallback: open the Play Store listing so the user can update manually. */
    public static void openStore(Activity activity, Info info) {
        // A null or empty storeUrl falls back to this package's Play listing.
        String url = (info != null && info.storeUrl != null && !info.storeUrl.isEmpty())
                ? info.storeUrl
                : "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        try {
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            BootstrapLog.w("Cannot open store: " + e.getMessage());
        }
    }
}
