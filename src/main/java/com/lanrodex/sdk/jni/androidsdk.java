package com.lanrodex.sdk.jni;

/**
 * Functions of the voice SDK's native library that its Java side calls. Declarations must match
 * the library's exported symbols.
 */
public class androidsdk {
    public static final native boolean vxa_get_mobile_recording_conflicts_avoidance_enabled();
    public static final native void vxa_enable_audio_recorder(boolean enabled);
    public static final native boolean vxa_is_recording_audio();
    public static final native void vxa_recover_from_audio_interruption();
    public static final native VxaRenderRoute vxa_get_current_render_route();
}
