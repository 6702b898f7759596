package com.lanrodex.sdk.jni;

/**
 * Java face of the voice SDK's audio bridge: the native library calls these methods on the
 * instance that the app implements (com.lanrodex.sdk.AndroidAudioBridge).
 */
public abstract class IAndroidAudioBridge {
    public abstract void registerAudioRouteChangeListeners();

    public abstract void unregisterAudioRouteChangeListeners();

    public abstract void registerAudioInterruptionListener();

    public abstract void unregisterAudioInterruptionListener();

    public abstract void setSpeakerphoneEnabled(boolean enabled);

    public abstract void setAudioProcessingMode(VxaAudioProcessingMode mode);

    public abstract boolean connectBluetoothSco();

    public abstract void disconnectBluetoothSco();

    public abstract boolean setCommunicationDevice(VxaRenderRoute renderRoute);

    public abstract VxaRenderRoute getCommunicationDevice();

    public abstract void clearCommunicationDevice();

    public abstract int getAndroidAPIVersion();
}
