/*
 * Holds one process-wide instance that applies voice audio requests to the platform AudioManager.
 * setContext must run first, because every other method uses the AudioManager, the SCO manager and
 * the interruption listener that it builds. Mode and speakerphone changes are applied to the
 * AudioManager and then recorded in the interruption listener. The communication-device methods
 * translate between AudioDeviceInfo types and VxaRenderRoute through toRenderRoute.
 */
package com.lanrodex.sdk;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;

import com.lanrodex.sdk.jni.VxaAudioProcessingMode;
import com.lanrodex.sdk.jni.VxaRenderRoute;

/**
 * Does the audio work that AndroidAudioBridge forwards, on the context's AudioManager, and keeps
 * CallsAudioInterruptionListener told of the intended mode and speakerphone state.
 */
class AudioChangeListener {
    private Context mContext;
    private AudioManager mAudioManager;
    private BluetoothScoManager mBluetoothScoManager;
    private CallsAudioInterruptionListener mCallsAudioInterruptionListener;
    private VxaAudioRecordingCallback mAudioRecordingCallback;

    /**
     * The holder class creates the instance on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    static AudioChangeListener getInstance() {
        return AudioChangeListenerHolder.sInstance;
    }

    private static final class AudioChangeListenerHolder {
        private static final AudioChangeListener sInstance = new AudioChangeListener();
    }

    /**
     * Each call builds fresh collaborators and links the new interruption listener to the new SCO
     * manager.
     */
    void setContext(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mBluetoothScoManager = new BluetoothScoManager(context);
        mCallsAudioInterruptionListener = new CallsAudioInterruptionListener(mAudioManager);
        mCallsAudioInterruptionListener.setBluetoothScoManager(mBluetoothScoManager);
    }

    void registerAudioRouteChangeListeners() {
        // The null check makes repeated registration a no-op. Callbacks arrive on the main looper.
        if (mAudioRecordingCallback == null) {
            mAudioRecordingCallback = new VxaAudioRecordingCallback();
            mAudioManager.registerAudioRecordingCallback(mAudioRecordingCallback, new Handler(mContext.getMainLooper()));
        }
    }

    void unregisterAudioRouteChangeListeners() {
        if (mAudioRecordingCallback != null) {
            mAudioManager.unregisterAudioRecordingCallback(mAudioRecordingCallback);
            // Clearing the field lets a later register call create and register a new callback.
            mAudioRecordingCallback = null;
        }
    }

    void registerAudioInterruptionListener() {
        mCallsAudioInterruptionListener.registerAudioInterruptionListener(mContext);
    }

    void unregisterAudioInterruptionListener() {
        mCallsAudioInterruptionListener.unregisterAudioInterruptionListener(mContext);
    }

    void setSpeakerphoneEnabled(boolean enabled) {
        mAudioManager.setSpeakerphoneOn(enabled);
        // The listener is told after the change, so it holds the speakerphone state this class
        // last asked for.
        mCallsAudioInterruptionListener.setIntendedSpeakerphoneState(enabled);
    }

    void setAudioManagerMode(VxaAudioProcessingMode mode) {
        // VoiceCommunication maps to MODE_IN_COMMUNICATION, and every other mode maps to
        // MODE_NORMAL.
        int audioMode = mode == VxaAudioProcessingMode.VoiceCommunication
                ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;
        mAudioManager.setMode(audioMode);
        mCallsAudioInterruptionListener.setIntendedAudioMode(audioMode);
    }

    boolean connectBluetoothSCO() {
        // Returns true only for STARTED; every other state counts as failure.
        return mBluetoothScoManager.startBluetoothSco() == BluetoothScoManager.State.STARTED;
    }

    void disconnectBluetoothSCO() {
        mBluetoothScoManager.stopBluetoothSco();
    }

    /**
     * Android 12 and later: the available communication device of the route's type. Unknown names
     * no device, so it is never matched against unmapped device types.
     */
    boolean setCommunicationDevice(VxaRenderRoute renderRoute) {
        if (renderRoute == VxaRenderRoute.Unknown) {
            return false;
        }
        // The first available device whose type maps to the route wins. A wired headset and wired
        // headphones both map to WiredHeadset, so whichever is listed first is used.
        for (AudioDeviceInfo device : mAudioManager.getAvailableCommunicationDevices()) {
            if (toRenderRoute(device.getType()) == renderRoute) {
                return mAudioManager.setCommunicationDevice(device);
            }
        }
        // Reached when no available device maps to the requested route.
        return false;
    }

    VxaRenderRoute getCommunicationDevice() {
        AudioDeviceInfo device = mAudioManager.getCommunicationDevice();
        // No current device, or a type without a mapping, reads as Unknown.
        return device == null ? VxaRenderRoute.Unknown : toRenderRoute(device.getType());
    }

    void clearCommunicationDevice() {
        mAudioManager.clearCommunicationDevice();
    }

    /**
     * Types not listed, such as TYPE_BLUETOOTH_A2DP, map to Unknown.
     */
    private static VxaRenderRoute toRenderRoute(int deviceType) {
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return VxaRenderRoute.Earpiece;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return VxaRenderRoute.Speaker;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return VxaRenderRoute.WiredHeadset;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return VxaRenderRoute.BluetoothSCO;
            default:
                return VxaRenderRoute.Unknown;
        }
    }
}
