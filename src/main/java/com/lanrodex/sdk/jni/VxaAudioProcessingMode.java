package com.lanrodex.sdk.jni;

/** How the voice SDK wants the platform to process audio. */
public enum VxaAudioProcessingMode {
    Normal,
    VoiceCommunication
}
