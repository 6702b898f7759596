/*
 * Watches for audio interruptions and asks the native layer to recover once one ends. Registration
 * is posted to the main looper, where it creates a single-thread scheduled executor that runs a
 * check every 2 s; unregistering shuts that executor down. Each check compares the intended mode
 * and speakerphone state, written by the setters and read on the executor thread, with the live
 * AudioManager state and the native render route. When they differ and no call is active, it
 * resets the mode and triggers native recovery, with retries limited by a per-interruption
 * counter.
 */
package com.lanrodex.sdk;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.lanrodex.sdk.jni.VxaRenderRoute;
import com.lanrodex.sdk.jni.androidsdk;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CallsAudioInterruptionListener {
    private static final String TAG = "Lanrodex CallsAudioIListnr";

    /**
     * Until the setters are called, the intended state is MODE_NORMAL with the speakerphone off.
     */
    public static class AudioStatus {
        public int mIntendedAudioMode = AudioManager.MODE_NORMAL;
        public boolean mIntendedSpeakerphoneState = false;
    }

    /**
     * Declared as an inner class so each run reads this listener's AudioManager, intended status
     * and attempt counter.
     */
    public class CheckAudioAndApplyChangesRunnable implements Runnable {
        @Override
        public void run() {
            boolean shouldRecoverFromAudioInterruption = true;
            // With conflict avoidance enabled, recovery is allowed only if exactly one recording
            // is active on the device and the native side is recording. For example, zero or two
            // active recordings block recovery and reset the counter.
            if (androidsdk.vxa_get_mobile_recording_conflicts_avoidance_enabled()) {
                shouldRecoverFromAudioInterruption =
                        mAudioManager.getActiveRecordingConfigurations().size() == 1 && androidsdk.vxa_is_recording_audio();
                if (!shouldRecoverFromAudioInterruption) {
                    mAudioInterruptionRecoverAttempts = 0;
                }
            }

            // Recovery is capped at three attempts per interruption. The count is reset in the
            // branch above and once the settings are back as intended.
            boolean audioSettingsChanged = areAudioSettingsChanged();
            // With the 2 s delay between runs, three failed recoveries span about 6 s. After that,
            // checks keep running but do nothing until a reset.
            if (shouldRecoverFromAudioInterruption && !isInPhoneCall() && audioSettingsChanged && mAudioInterruptionRecoverAttempts < 3) {
                Log.i(TAG, "Recovering from Audio Interruption");
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                androidsdk.vxa_recover_from_audio_interruption();
                ++mAudioInterruptionRecoverAttempts;
            } else if (!audioSettingsChanged) {
                mAudioInterruptionRecoverAttempts = 0;
            }
        }
    }

    private AudioStatus mAudioStatus = new AudioStatus();
    /**
     * Non-null exactly while registered. Null is the marker that lets register create an executor
     * and lets unregister skip.
     */
    private ScheduledExecutorService mHandlePhoneCallAudioInterruptionExecutor = null;
    private BluetoothScoManager mBluetoothScoManager = null;
    /**
     * Read and written only by CheckAudioAndApplyChangesRunnable on the executor thread.
     */
    private int mAudioInterruptionRecoverAttempts = 0;

    private AudioManager mAudioManager;

    CallsAudioInterruptionListener(AudioManager audioManager) {
        mAudioManager = audioManager;
    }

    void setBluetoothScoManager(BluetoothScoManager manager) {
        mBluetoothScoManager = manager;
    }

    public void registerAudioInterruptionListener(Context context) {
        // Register and unregister both post to the main looper, so their checks and writes of the
        // executor field run in order on one thread.
        Handler registerCallEndedListenersHandler = new Handler(context.getMainLooper());
        Runnable registerCallEndedListenersRunnable = new Runnable() {
            @Override
            public void run() {
                registerAudioInterruptionListenerInternal(context);
            }
        };
        registerCallEndedListenersHandler.post(registerCallEndedListenersRunnable);
    }

    public void unregisterAudioInterruptionListener(Context context) {
        Handler unregisterCallEndedListenersHandler = new Handler(context.getMainLooper());
        Runnable unregisterCallEndedListenersRunnable = new Runnable() {
            @Override
            public void run() {
                unregisterAudioInterruptionListenerInternal();
            }
        };
        unregisterCallEndedListenersHandler.post(unregisterCallEndedListenersRunnable);
    }

    private void registerAudioInterruptionListenerInternal(Context context) {
        if (context == null) {
            Log.e(TAG, "Context is not initialized (Context is null)");
            return;
        }

        if (mAudioManager == null) {
            Log.e(TAG, "Audio manager is not initialized (Audio Manager is null)");
            return;
        }

        // A repeated register while already registered keeps the existing executor instead of
        // starting a second periodic check.
        if (mHandlePhoneCallAudioInterruptionExecutor != null) {
            return;
        }

        mHandlePhoneCallAudioInterruptionExecutor = Executors.newSingleThreadScheduledExecutor();
        try {
            CheckAudioAndApplyChangesRunnable checkAudioAndApplyChangesRunnable = new CheckAudioAndApplyChangesRunnable();
            // The first check runs 2 s after scheduling, and each later one starts 2 s after the
            // previous one ends, so a slow check never overlaps the next.
            mHandlePhoneCallAudioInterruptionExecutor.scheduleWithFixedDelay(checkAudioAndApplyChangesRunnable, 2, 2, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            // Clearing the field on rejection lets a later register try again.
            mHandlePhoneCallAudioInterruptionExecutor = null;
            Log.e(TAG, "Unable to schedule a task to handle audio interruption recovery.", e);
        }
    }

    private void unregisterAudioInterruptionListenerInternal() {
        if (mHandlePhoneCallAudioInterruptionExecutor == null) {
            return;
        }

        // shutdownNow cancels future runs and interrupts one in progress. Clearing the field lets
        // a later register start afresh.
        mHandlePhoneCallAudioInterruptionExecutor.shutdownNow();
        mHandlePhoneCallAudioInterruptionExecutor = null;
    }

    private boolean isInPhoneCall() {
        int mode = mAudioManager.getMode();
        // MODE_IN_COMMUNICATION is not in this list, so a VoIP-style mode set by another app does
        // not count as a phone call here.
        return (
                (mode == AudioManager.MODE_IN_CALL) ||
                (mode == AudioManager.MODE_RINGTONE) ||
                (mode == AudioManager.MODE_CALL_SCREENING));
    }

    private boolean areAudioSettingsChanged() {
        VxaRenderRoute currentNativeRenderRoute = androidsdk.vxa_get_current_render_route();

        int currentAudioMode = mAudioManager.getMode();
        // Before S, the speakerphone and SCO flags are read directly. From S on, both come from
        // the communication device type; with no communication device selected, neither is on.
        AudioDeviceInfo communicationDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? mAudioManager.getCommunicationDevice() : null;
        boolean speakerphoneOn =
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && mAudioManager.isSpeakerphoneOn()) ||
                (communicationDevice != null && communicationDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        boolean bluetoothScoOn =
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && mBluetoothScoManager != null && mBluetoothScoManager.isBluetoothSCOAudioConnected()) ||
                (communicationDevice != null && communicationDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO);

        // Any one mismatch counts as a change. Example: intended speakerphone true while the
        // communication device is the earpiece gives speakerphoneOn false, so this returns true. A
        // missing SCO link matters only while the native route is BluetoothSCO.
        return (
                mAudioStatus.mIntendedAudioMode != currentAudioMode ||
                mAudioStatus.mIntendedSpeakerphoneState != speakerphoneOn ||
                (currentNativeRenderRoute == VxaRenderRoute.BluetoothSCO && !bluetoothScoOn));
    }

    /**
     * Expects an AudioManager MODE_* value, which is compared directly against getMode().
     */
    public void setIntendedAudioMode(int mode) {
        mAudioStatus.mIntendedAudioMode = mode;
    }

    public void setIntendedSpeakerphoneState(boolean state) {
        mAudioStatus.mIntendedSpeakerphoneState = state;
    }
}
