/*
 * Switches the native audio recorder on or off when the device's active recordings change, if
 * conflict avoidance is enabled.
 */
package com.lanrodex.sdk;

import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;

import com.lanrodex.sdk.jni.androidsdk;

import java.util.List;

class VxaAudioRecordingCallback extends AudioManager.AudioRecordingCallback
{
    public void onRecordingConfigChanged (List<AudioRecordingConfiguration> configs)
    {
        super.onRecordingConfigChanged (configs);

        // Exactly one active recording leaves the recorder as it is. Zero re-enables it, and two
        // or more disable it.
        if (configs.size() == 1) {
            return;
        }

        if (androidsdk.vxa_get_mobile_recording_conflicts_avoidance_enabled())
        {
            androidsdk.vxa_enable_audio_recorder(configs.size() == 0);
        }
    }
}
