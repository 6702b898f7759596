/*
 * Implements the native-facing IAndroidAudioBridge by forwarding each route, interruption,
 * speakerphone, SCO and communication-device call to the AudioChangeListener singleton. Only the
 * API-level query is answered here, from Build.VERSION. One shared bridge is created lazily
 * through a holder class.
 */
package com.lanrodex.sdk;

import android.content.Context;
import android.os.Build;

import com.lanrodex.sdk.jni.IAndroidAudioBridge;
import com.lanrodex.sdk.jni.VxaAudioProcessingMode;
import com.lanrodex.sdk.jni.VxaRenderRoute;

public class AndroidAudioBridge extends IAndroidAudioBridge {
    private Context mContext;

    /**
     * Besides storing the context, this passes the same context to the AudioChangeListener
     * singleton that all the forwarded calls use.
     */
    void setContext(Context context) {
        mContext = context;
        AudioChangeListener.getInstance().setContext(context);
    }

    @Override
    public void registerAudioRouteChangeListeners() {
        AudioChangeListener.getInstance().registerAudioRouteChangeListeners();
    }

    @Override
    public void unregisterAudioRouteChangeListeners() {
        AudioChangeListener.getInstance().unregisterAudioRouteChangeListeners();
    }

    @Override
    public void registerAudioInterruptionListener() {
        AudioChangeListener.getInstance().registerAudioInterruptionListener();
    }

    @Override
    public void unregisterAudioInterruptionListener() {
        AudioChangeListener.getInstance().unregisterAudioInterruptionListener();
    }

    @Override
    public void setSpeakerphoneEnabled(boolean enabled) {
        AudioChangeListener.getInstance().setSpeakerphoneEnabled(enabled);
    }

    @Override
    public void setAudioProcessingMode(VxaAudioProcessingMode mode) {
        // The processing mode is handed on as-is to setAudioManagerMode.
        AudioChangeListener.getInstance().setAudioManagerMode(mode);
    }

    @Override
    public boolean connectBluetoothSco() {
        // The listener's success flag is returned unchanged to the native caller.
        return AudioChangeListener.getInstance().connectBluetoothSCO();
    }

    @Override
    public void disconnectBluetoothSco() {
        AudioChangeListener.getInstance().disconnectBluetoothSCO();
    }

    @Override
    public boolean setCommunicationDevice(VxaRenderRoute renderRoute) {
        return AudioChangeListener.getInstance().setCommunicationDevice(renderRoute);
    }

    @Override
    public VxaRenderRoute getCommunicationDevice() {
        return AudioChangeListener.getInstance().getCommunicationDevice();
    }

    @Override
    public void clearCommunicationDevice() {
        AudioChangeListener.getInstance().clearCommunicationDevice();
    }

    @Override
    public int getAndroidAPIVersion(){
        // Reports the API level of the device the code is running on, not the level the app was
        // built against.
        return Build.VERSION.SDK_INT;
    }

    /**
     * The holder class is initialised on the first call here, and JVM class initialisation is
     * thread-safe, so concurrent first callers still get one instance without locking.
     */
    public static AndroidAudioBridge getInstance() {
        return AndroidAudioBridgeHolder.sInstance;
    }

    private static final class AndroidAudioBridgeHolder {
        private static final AndroidAudioBridge sInstance = new AndroidAudioBridge();
    }
}
