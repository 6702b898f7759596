// Stand-in for the engine's com.epicgames.unreal.GameActivity, which can't be had here. It is an
// Activity with no renderer; it carries what the game's plugins add to the engine's onCreate and
// onActivityResult, and touches the pak cache's launch_ok mark that the engine writes at init.
package com.epicgames.unreal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixdaro.MobileImagePicker;
import com.ixdaro.MobileInfo;
import com.ixdaro.bootstrap.BootstrapLog;
import com.ixdaro.bootstrap.BootstrapState;
import com.zenbevio.httplib.HttpRequestProcessorAdapter;
import com.zenbevio.httplib.HttpRequestProcessorPropertiesAndroid;
import com.zenbevio.httplib.HttpRequestProcessorPropertiesHolder;
import com.zenbevio.httplib.HttpUrlAdapter;
import com.zenbevio.httplib.jni.Services;

import java.io.File;
import java.io.IOException;

public class GameActivity extends Activity {
    private static GameActivity sInstance;

    /** The live GameActivity, or null when none is. */
    public static GameActivity Get() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;

        // HTTP bridge: the properties first (HttpRequestProcessor reads them when created); the
        // app ships no certificate asset.
        HttpRequestProcessorPropertiesHolder.setProperties(new HttpRequestProcessorPropertiesAndroid(this, null));
        Services.Initialize(HttpUrlAdapter.getInstance(), HttpRequestProcessorAdapter.getInstance());
        MobileInfo.Initialize(getApplicationContext());
        MobileImagePicker.Initialize(getApplicationContext());

        // The engine reached init: the bootstrapper's crash-loop guard looks for this mark, stamped
        // with the clock that the app reads (under Robolectric, the looper's clock).
        File launchOk = new File(BootstrapState.getPakCacheDir(this), BootstrapState.LAUNCH_OK_FILE_NAME);
        try {
            launchOk.getParentFile().mkdirs();
            launchOk.createNewFile();
            launchOk.setLastModified(System.currentTimeMillis());
        } catch (IOException e) {
            BootstrapLog.w("Cannot write " + launchOk + ": " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (MobileImagePicker.JT_OnActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
