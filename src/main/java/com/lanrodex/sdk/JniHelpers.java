package com.lanrodex.sdk;

import android.content.Context;

/**
 * Entry point of the voice SDK's Java helpers; the app calls init once it has a context.
 */
public final class JniHelpers {
    private JniHelpers() {}

    public static void init(Context context) {
        AndroidAudioBridge.getInstance().setContext(context);
    }
}
