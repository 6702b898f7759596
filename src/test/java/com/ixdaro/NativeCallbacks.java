// Robolectric shadows of the native callbacks into the engine: each call is kept as one line.
package com.ixdaro;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Static, so it is shared by all shadows and tests; each test's setUp clears it.
 */
public final class NativeCallbacks {
    public static final List<String> calls = new ArrayList<>();

    /**
     * Stands in for MobileImagePicker's native methods, so the tests run without the native
     * library.
     */
    @Implements(MobileImagePicker.class)
    public static class Picker {
        @Implementation
        protected static void NativeOnImagePickedBytes(byte[] data, String path) {
            // The bytes are decoded with the default charset, and the tests use ASCII content.
            calls.add("picked " + new String(data));
        }

        @Implementation
        protected static void NativeOnImagePickCanceled() {
            calls.add("canceled");
        }

        @Implementation
        protected static void NativeOnImagePickError(int code, String message) {
            // Recorded as "error", the code, then the message, separated by spaces.
            calls.add("error " + code + " " + message);
        }
    }

    @Implements(MobileWebViewOverlay.class)
    public static class Overlay {
        @Implementation
        protected static void NativeOnOverlayClosed() {
            calls.add("closed");
        }
    }

    @Implements(MobileGoogleSignIn.class)
    public static class SignIn {
        @Implementation
        protected static void nativeOnSignInSuccess(long id, String token, String email, String name) {
            // The id, token, email and name are joined by single spaces, matching ACCOUNT in the
            // sign-in test.
            calls.add(id + " " + token + " " + email + " " + name);
        }

        @Implementation
        protected static void nativeOnSignInError(long id, String message) {
            // An error line is the id followed by the message.
            calls.add(id + " " + message);
        }
    }
}
