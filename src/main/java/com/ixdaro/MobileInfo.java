/*
 * Static helpers that another layer calls with an Android Context to query and control the running
 * app. Initialize stores a context in the shared appContext field under a lock. The JT_ methods
 * work only from the context passed to each call. JT_GetAppProfile hashes the app's signing
 * certificate with SHA-256 and formats it through toHex, and JT_GetDeviceInfo gathers hardware,
 * memory, storage, battery, network and screen values into one JSON string. JT_ExitApp,
 * JT_GetAppProfile and JT_GetDeviceInfo catch exceptions, log them and return false, an empty
 * string or an error JSON instead of throwing.
 */
package com.ixdaro;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.epicgames.unreal.Logger;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONObject;

public class MobileInfo {
    /**
     * Written by Initialize while holding lock; the JT_ methods in this class take their own
     * Context argument rather than reading this field.
     */
    public static Context appContext = null;
    private static final Object lock = new Object();
    public static Logger Log = new Logger("UE", "MobileUtilities");
    /**
     * A null context is accepted and stored, and the log line then shows "null" instead of a class
     * name.
     */
    public static void Initialize(Context context) {
        synchronized (lock) {
            appContext = context;
            Log.debug("Initializing with context: " + (context != null ? context.getClass().getSimpleName() : "null"));
        }
    }

    /**
     * Returns true once the finish work has been handed to the UI thread, not once it has
     * finished; a non-Activity context or a null context returns false.
     */
    public static boolean JT_ExitApp(Context context) {
        Log.debug("Exiting App");
        if (context == null) {
            Log.error("Context is null, cannot exit app");
            return false;
        }

        try {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // runOnUiThread runs the block at once when already on the UI thread and otherwise
                // queues it, so an exception thrown inside is only logged and cannot change the
                // value already returned.
                activity.runOnUiThread(() -> {
                    try {
                        activity.finishAffinity();
                        activity.finish();
                    } catch (Exception e) {
                        Log.error("Error finishing Activity: " + e.getMessage());
                    }
                });
                return true;
            } else {
                Log.error("Context is not an Activity");
                return false;
            }
        } catch (Exception e) {
            Log.error("Error exiting app: " + e.getMessage());
            return false;
        }
    }
    /**
     * Returns an empty string for a null context, missing signing info, no signers or any error,
     * so callers cannot tell these cases apart from the result alone.
     */
    public static String JT_GetAppProfile(Context context) {
    if (context == null) {
        Log.error("JT_GetAppProfile: Context is null");
        return "";
    }

    try {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        // The GET_SIGNING_CERTIFICATES flag is what makes signingInfo populated on the returned
        // PackageInfo.
        PackageInfo packageInfo = pm.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
        );

        if (packageInfo.signingInfo == null) {
            return "";
        }

        Signature[] signatures =
                packageInfo.signingInfo.getApkContentsSigners();

        if (signatures == null || signatures.length == 0) {
            // fall back to the signing certificate history
            signatures =
                    packageInfo.signingInfo.getSigningCertificateHistory();
        }

        if (signatures == null || signatures.length == 0) {
            return "";
        }

        // A fresh digest instance per call avoids sharing state between threads; digest() also
        // resets it after each use.
        MessageDigest md = MessageDigest.getInstance("SHA-256");

        // SHA-256 of the first non-null signer, as upper-case hex
        for (Signature sig : signatures) {
            if (sig != null) {
                // SHA-256 always yields 32 bytes, so the returned string is 64 hex characters.
                byte[] digest = md.digest(sig.toByteArray());
                return toHex(digest);
            }
        }

        return "";
    } catch (Exception | LinkageError e) {
        Log.error("JT_GetAppProfile error: " + e.getMessage());
        return "";
    }
}

/**
 * Each byte becomes two upper-case hex digits, high nibble first. Example: byte -91 is masked to
 * 165, 165 >>> 4 is 10 giving 'A', and 165 & 0x0F is 5 giving '5', so "A5". An empty array gives
 * an empty string.
 */
private static String toHex(byte[] bytes) {
    char[] hexArray = "0123456789ABCDEF".toCharArray();
    char[] hexChars = new char[bytes.length * 2];

    for (int j = 0; j < bytes.length; j++) {
        int v = bytes[j] & 0xFF;
        hexChars[j * 2] = hexArray[v >>> 4];
        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }

    return new String(hexChars);
}

    /**
     * Each section (memory, storage, battery, network, screen) has its own try, so one failing
     * section writes "error", false or 0 for its keys and the rest still fill in. The outer catch
     * covers failures outside those sections, such as a JSONException from put.
     */
    public static String JT_GetDeviceInfo(Context context) {
        if (context == null) {
            return "{\"error\":\"Context is null\"}";
        }
        
        try {
            JSONObject deviceInfo = new JSONObject();
            
            // Device Model & Brand
            deviceInfo.put("deviceModel", Build.MODEL);
            deviceInfo.put("deviceBrand", Build.BRAND);
            deviceInfo.put("deviceManufacturer", Build.MANUFACTURER);
            
            // SDK Version
            deviceInfo.put("sdkVersion", String.valueOf(Build.VERSION.SDK_INT));
            deviceInfo.put("os", "Android " + Build.VERSION.RELEASE);
            
            // Device Fingerprint
            deviceInfo.put("deviceFingerprint", Build.FINGERPRINT);
            
            // CPU ABI
            if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
                // Only the first supported ABI is reported, the one the platform lists as
                // preferred.
                deviceInfo.put("cpuAbi", Build.SUPPORTED_ABIS[0]);
            } else {
                deviceInfo.put("cpuAbi", "unknown");
            }
            
            // CPU Cores
            deviceInfo.put("cpuCores", Runtime.getRuntime().availableProcessors());
            
            // Debug information
            deviceInfo.put("isDebuggable", (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            
            // RAM information
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    
                    // Integer division truncates. Example: 3,221,225,472 bytes / 1,048,576 gives
                    // 3072, stored as the string "3072 MB", unlike cpuCores, which is stored as a
                    // number.
                    long totalRAM = memoryInfo.totalMem / (1024 * 1024); // Convert to MB
                    long avRAM = memoryInfo.availMem / (1024 * 1024); // Convert to MB
                    
                    deviceInfo.put("totalRAM", totalRAM + " MB");
                    deviceInfo.put("freeRAM", avRAM + " MB");
                } else {
                    deviceInfo.put("totalRAM", "unknown");
                    deviceInfo.put("freeRAM", "unknown");
                }
            } catch (Exception e) {
                Log.error("Error getting memory info: " + e.getMessage());
                deviceInfo.put("totalRAM", "error");
                deviceInfo.put("freeRAM", "error");
            }
            
            // Storage information
            try {
                File path = Environment.getDataDirectory();
                StatFs stat = new StatFs(path.getPath());
                
                long blockSize = stat.getBlockSizeLong();
                long totalBlocks = stat.getBlockCountLong();
                long availableBlocks = stat.getAvailableBlocksLong();
                
                // Block count times block size is computed in long before dividing. Example:
                // 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which divides to 3906 MB,
                // the .25 being dropped.
                long totalStorage = (totalBlocks * blockSize) / (1024 * 1024); // Convert to MB
                long freeStorage = (availableBlocks * blockSize) / (1024 * 1024); // Convert to MB
                
                deviceInfo.put("totalStorage", totalStorage + " MB");
                deviceInfo.put("freeStorage", freeStorage + " MB");
            } catch (Exception e) {
                Log.error("Error getting storage info: " + e.getMessage());
                deviceInfo.put("totalStorage", "error");
                deviceInfo.put("freeStorage", "error");
            }
            
            // Battery information
            try {
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // A null receiver registers nothing and just returns the current sticky battery
                // intent, so there is nothing to unregister afterwards; a null result means no
                // such intent was available.
                Intent batteryStatus = context.registerReceiver(null, intentFilter);
                
                if (batteryStatus != null) {
                    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    
                    if (scale > 0) {
                        // Level is scaled to a whole percentage and truncated. Example: level 1
                        // and scale 3 gives 33.33, stored as "33%". The scale > 0 check prevents a
                        // division by zero or a negative scale.
                        int batteryPct = (int) ((level / (float) scale) * 100);
                        deviceInfo.put("batteryLevel", batteryPct + "%");
                    } else {
                        deviceInfo.put("batteryLevel", "unknown");
                    }
                    
                    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    // Only the CHARGING status counts; a FULL or any other status reports false
                    // even if the device is plugged in.
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
                    deviceInfo.put("batteryCharging", isCharging);
                } else {
                    deviceInfo.put("batteryLevel", "unknown");
                    deviceInfo.put("batteryCharging", false);
                }
            } catch (Exception e) {
                Log.error("Error getting battery info: " + e.getMessage());
                deviceInfo.put("batteryLevel", "error");
                deviceInfo.put("batteryCharging", false);
            }
            
            // Network connectivity status
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    // With no active network, networkConnected is false and networkType becomes
                    // "None" below.
                    boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                    deviceInfo.put("networkConnected", isConnected);
                    
                    if (activeNetwork != null) {
                        // Network types other than WiFi and mobile fall through to "Unknown".
                        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                            deviceInfo.put("networkType", "WiFi");
                        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                            deviceInfo.put("networkType", "Mobile Data");
                        } else {
                            deviceInfo.put("networkType", "Unknown");
                        }
                    } else {
                        deviceInfo.put("networkType", "None");
                    }
                } else {
                    deviceInfo.put("networkConnected", false);
                    deviceInfo.put("networkType", "Unknown");
                }
            } catch (Exception e) {
                Log.error("Error getting network info: " + e.getMessage());
                deviceInfo.put("networkConnected", false);
                deviceInfo.put("networkType", "error");
            }

            // Screen resolution and density
            try {
                // Screen failures write 0 rather than "error", so these three keys always hold
                // numbers.
                if (context.getResources() != null && context.getResources().getDisplayMetrics() != null) {
                    deviceInfo.put("screenWidth", context.getResources().getDisplayMetrics().widthPixels);
                    deviceInfo.put("screenHeight", context.getResources().getDisplayMetrics().heightPixels);
                    deviceInfo.put("screenDpi", context.getResources().getDisplayMetrics().densityDpi);
                } else {
                    deviceInfo.put("screenWidth", 0);
                    deviceInfo.put("screenHeight", 0);
                    deviceInfo.put("screenDpi", 0);
                }
            } catch (Exception e) {
                Log.error("Error getting screen info: " + e.getMessage());
                deviceInfo.put("screenWidth", 0);
                deviceInfo.put("screenHeight", 0);
                deviceInfo.put("screenDpi", 0);
            }
            
            return deviceInfo.toString();
        } catch (Exception e) {
            Log.error("Error creating device info JSON: " + e.getMessage());
            return "{\"error\":\"Failed to retrieve device info: " + e.getMessage() + "\"}";
        }
    }

    /**
     * Only null or empty input is rejected here; any other string goes to
     * MobileWebViewOverlay.openUrl as is.
     */
    public static void JT_OpenLinkInApp(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) {
            Log.error("JT_OpenLinkInApp: Invalid context or URL");
            return;
        }

        Log.debug("JT_OpenLinkInApp called with URL: " + url);
        MobileWebViewOverlay.openUrl(context, url);
    }

    /**
     * Takes no context and has no guard or catch of its own, so any handling of the case with no
     * open overlay rests with MobileWebViewOverlay.closeOverlay.
     */
    public static void JT_CloseWebViewOverlay() {
        MobileWebViewOverlay.closeOverlay();
    }
}
