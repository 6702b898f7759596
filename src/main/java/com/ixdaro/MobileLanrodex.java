package com.ixdaro;

import android.app.Activity;
import android.content.Context;

import com.epicgames.unreal.GameActivity;
import com.epicgames.unreal.Logger;

import java.lang.reflect.Method;

/**
 * Minimal Lanrodex bridge that initializes the Lanrodex SDK helpers.
 */
public class MobileLanrodex {
    public static Logger Log = new Logger("UE", "MobileLanrodex");

    /**
     * Calls Lanrodex helper `init(Context)` via reflection with the application context.
     * Returns the helper's result if it is a Boolean, otherwise true.
     */
    public static boolean JT_InitLanrodex()
    {
        Activity activity = GameActivity.Get();
        if (activity == null)
        {
            Log.error("JT_InitLanrodex failed: GameActivity is null");
            return false;
        }

        Context appContext = activity.getApplicationContext();
        if (appContext == null)
        {
            Log.error("JT_InitLanrodex failed: application context is null");
            return false;
        }

        try
        {
            // Reflection keeps the Lanrodex SDK out of compile-time dependencies. A missing class or
            // method, or any exception from init, lands in the Throwable catch and returns false.
            Class<?> jniHelpersClass = Class.forName("com.lanrodex.sdk.JniHelpers");
            Method initMethod = jniHelpersClass.getMethod("init", Context.class);
            // A null target means init must be static. It receives the application context, not
            // the Activity.
            Object result = initMethod.invoke(null, appContext);
            if (result instanceof Boolean)
            {
                return (Boolean) result;
            }
            return true;
        }
        catch (Throwable t)
        {
            Log.error("JT_InitLanrodex failed: " + t.getMessage());
            return false;
        }
    }
}
