/*
 * Lets native code request one image from the device gallery and receive its bytes, a cancel, or a
 * coded error through three native callbacks. JT_OpenGallery checks the activity and launches a
 * picker intent on the UI thread under request code 7331. The result is handled only when the host
 * forwards it to JT_OnActivityResult, which reads the chosen URI through appContext, capped at 10
 * MB, and looks up a file path where the media store has one. Read failures store a message in
 * lastReadError, guarded by lock, which the result handler consumes once. Initialize must set
 * appContext before a result arrives.
 */
package com.ixdaro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import com.epicgames.unreal.GameActivity;
import com.epicgames.unreal.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MobileImagePicker {
    public static Logger Log = new Logger("UE", "MobileImagePicker");

    public static Context appContext;
    private static final Object lock = new Object();
    /**
     * JT_OnActivityResult uses this code to recognise its own result and leaves other codes alone.
     */
    private static final int REQUEST_PICK_IMAGE = 7331;
    /**
     * Equals 10,485,760 bytes; only sizes strictly above it are rejected, so a file of exactly 10
     * MB passes.
     */
    private static final int MAX_IMAGE_BYTES = 10 * 1024 * 1024; // 10 MB

    // Last error from reading bytes; consumed once when reporting to native
    private static String lastReadError = null;

    public static void Initialize(Context AppContext) {
        synchronized (lock) {
            appContext = AppContext;
            Log.debug("Initializing with context: " + (AppContext != null ? AppContext.getClass().getSimpleName() : "null"));
        }
    }

    /**
     * Returns true once the launch is scheduled, not once the picker opens; a failure inside the
     * posted task is still reported later with code 3.
     */
    public static boolean JT_OpenGallery() {
        Log.debug("JT_OpenGallery called");
        final Activity activity = GameActivity.Get();
        if (activity == null) {
            JT_ReportError(1, "GameActivity is null");
            return false;
        }
        try {
            if (activity.isFinishing() || activity.isDestroyed()) {
                JT_ReportError(6, "Activity is finishing or destroyed");
                return false;
            }
            // The permission result is only logged; the picker launches either way.
            if (!JT_HasReadPermission(activity)) {
                // We can still open the system picker (which grants temporary URI read access)
                Log.debug("Read permission not granted; using content picker with URI grants.");
            }
            activity.runOnUiThread(() -> {
                try {
                    Intent intent = JT_BuildGalleryIntent(activity);

                    activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
                    Log.debug("Gallery intent started (requestCode=" + REQUEST_PICK_IMAGE + ")");
                } catch (Exception e) {
                    JT_ReportError(3, e.getMessage());
                }
            });
            return true;
        } catch (Exception e) {
            JT_ReportError(3, e.getMessage());
            return false;
        }
    }

    private static Intent JT_BuildGalleryIntent(Activity activity) {
        Intent intent;
        try {
            ActivityResultContract<PickVisualMediaRequest, Uri> contract =
                    new ActivityResultContracts.PickVisualMedia();
            PickVisualMediaRequest req = new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build();
            intent = contract.createIntent(activity, req);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        } catch (Throwable t) {
            Log.debug("PickVisualMedia failed, falling back: " + t.getMessage());
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
            return intent;
        }
    }

    private static boolean JT_HasReadPermission(Context context) {
        if (context == null) {
            return false;
        }
        // From Android 13 media access is checked per type, so the images permission applies there
        // and the storage permission applies below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    // ---------------- Error plumbing ----------------

    private static void JT_SetLastReadError(String msg) {
        synchronized (lock) { lastReadError = msg; }
    }

    /**
     * Returns the message and clears it, so the text of a failure is reported at most once.
     */
    private static String JT_ConsumeLastReadError() {
        synchronized (lock) {
            String msg = lastReadError;
            lastReadError = null;
            return msg;
        }

    }

    /**
     * Returns the full content, or null with lastReadError set; an empty file returns an empty
     * array without setting an error.
     */
    private static byte[] JT_ReadAllBytesFromUri(Uri uri) {
        if (appContext == null) {
            JT_SetLastReadError("App context is null");
            return null;
        }

        // Guard against oversized files (uses content length when known)
        try {
            AssetFileDescriptor afd = null;
            try {
                afd = appContext.getContentResolver().openAssetFileDescriptor(uri, "r");
                // getLength is -1 when the provider doesn't know the size, which passes this check
                // and leaves the limit to the streaming loop; a failure to open the descriptor is
                // only logged for the same reason.
                if (afd != null && afd.getLength() > MAX_IMAGE_BYTES) {
                    JT_SetLastReadError("Image exceeds 10 MB limit");
                    return null;
                }
            } catch (Exception e) {
                Log.debug("AssetFileDescriptor check failed: " + e.getMessage());
            } finally {
                if (afd != null) try { afd.close(); } catch (Exception ignore) {}
            }
        } catch (Exception e) {
            Log.error("Failed to read bytes from uri: " + e.getMessage());
            JT_SetLastReadError("Failed to read image bytes: " + e.getMessage());
            return null;
        }

        try (InputStream in = appContext.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                JT_SetLastReadError("Failed to open input stream");
                return null;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            int total = 0;
            // total counts the bytes actually read, since read may return less than the buffer;
            // 640 full 16 KB reads reach exactly 10,485,760 bytes and are accepted, and one more
            // byte fails before it is written.
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > MAX_IMAGE_BYTES) {
                    JT_SetLastReadError("Image exceeds 10 MB limit");
                    return null;
                }
                baos.write(buf, 0, n);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            Log.error("Failed to read bytes from uri: " + e.getMessage());
            JT_SetLastReadError("Failed to read image bytes: " + e.getMessage());
            return null;
        }
    }

    // ---------------- Activity result handling ----------------

    public static boolean JT_OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false tells the caller the result belongs to another request.
        if (requestCode != REQUEST_PICK_IMAGE) {
            return false; // not ours
        }
        Log.debug("onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + (data != null));

        // Any result other than RESULT_OK, including the user backing out, is reported as a
        // cancel.
        if (resultCode != Activity.RESULT_OK) {
            JT_ReportCanceled();
            return true;
        }

        if (data == null || data.getData() == null) {
            JT_ReportError(4, "Intent data or URI is null");
            return true;
        }

        Uri uri = data.getData();
        Log.debug("Selected image uri: " + uri);

        // Reading runs synchronously on the thread that delivered the result, before any callback
        // fires.
        byte[] bytes = JT_ReadAllBytesFromUri(uri);
        if (bytes == null || bytes.length == 0) {
            // An empty read sets no error, so the fallback text covers that case.
            String detailed = JT_ConsumeLastReadError();
            if (detailed == null || detailed.isEmpty()) detailed = "Failed to read image bytes";
            JT_ReportError(5, detailed);
        } else {
            // Try to resolve a real path for extension/metadata
            String path = JT_ResolvePath(uri);
            // The path is only extra metadata; an empty string is sent when none resolves, and the
            // bytes are still delivered.
            if (path == null) path = "";

            Log.debug("Image selected, bytes=" + bytes.length);
            NativeOnImagePickedBytes(bytes, path);
        }
        return true;
    }

    /**
     * Queries the DATA column of the media store. A URI without that column makes
     * getColumnIndexOrThrow throw, which is caught and ends as null, the same as a provider that
     * returns no row; the cursor is closed either way.
     */
    private static String JT_ResolvePath(Uri uri) {
        if (appContext == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = appContext.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            Log.error("ResolvePath failed: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return null; // No path available
    }

    // ---------------- Native callbacks ----------------

    private static void JT_ReportCanceled() {
        Log.debug("Image picker canceled");
        NativeOnImagePickCanceled();
    }

    // Errors
    private static void JT_ReportError(int errorCode, String message) {
        // Replaces a null or empty message so that native code always gets some text.
        if (message == null || message.isEmpty()) {
            message = "Unknown error";
        }
        Log.error("Image picker error [" + errorCode + "]: " + message);
        NativeOnImagePickError(errorCode, message);
    }

    private static native void NativeOnImagePickedBytes(byte[] data, String path);

    private static native void NativeOnImagePickCanceled();

    private static native void NativeOnImagePickError(int Code, String Message);
}
