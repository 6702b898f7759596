package com.lanrodex.sdk.jni;

/** Where the voice SDK renders audio. */
public enum VxaRenderRoute {
    Unknown,
    Earpiece,
    Speaker,
    WiredHeadset,
    BluetoothSCO
}
