/*
 * Supplies the Android settings for the request processor: a certificate stream opened from the
 * app's bundled assets, the app cache directory as the output location, and cookie manager support
 * that is always reported as available.
 */
package com.zenbevio.httplib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class HttpRequestProcessorPropertiesAndroid implements IHttpRequestProcessorProperties{
    private final static String TAG = "HttpRequestProcessorPropertiesAndroid";

    private final Context mContext;
    private final String  mCertFile;

    public HttpRequestProcessorPropertiesAndroid(final Context context, final String certFile) {
        mContext  = context;
        mCertFile = certFile;
    }

    @Override
    public InputStream getCertFile() {
        // A null or empty name means no certificate. An IOException, such as a missing asset, is
        // logged and ends in the same null, so callers cannot tell the two cases apart.
        if(Utils.isEmpty(mCertFile)) return null;

        try {
            return mContext.getAssets().open(mCertFile);
        } catch (IOException e) {
            Log.e(TAG, "Exception occurred: " + e.getMessage());
        }

        return null;
    }

    @Override
    public File getOutputDir() {
        return mContext.getCacheDir();
    }

    @Override
    public boolean isCookieManagerAvail() {
        return true;
    }
}
