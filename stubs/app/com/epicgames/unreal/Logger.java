// Stand-in for the engine's com.epicgames.unreal.Logger, which can't be had here: only the
// members that the app's code calls, writing to android.util.Log.
package com.epicgames.unreal;

import android.util.Log;

public class Logger {
    private final String mTag;
    private final String mName;

    public Logger(String tag, String name) {
        mTag = tag;
        mName = name;
    }

    public void debug(String message) {
        Log.d(mTag, mName + ": " + message);
    }

    public void error(String message) {
        Log.e(mTag, mName + ": " + message);
    }
}
