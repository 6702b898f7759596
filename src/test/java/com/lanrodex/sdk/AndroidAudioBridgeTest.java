/*
 * Tests AndroidAudioBridge and its interruption poller under Robolectric, with the voice SDK's
 * native calls routed to ShadowAndroidsdk. The shadow's static fields both steer its answers
 * (avoidConflicts) and record calls (recoveries, recorderEnabled), and setUp clears them because
 * statics outlive each test. setUp also gives the shadow AudioManager a speaker and an earpiece as
 * communication devices. init builds a live GameActivity before JT_InitLanrodex, since init fails
 * without one. The poller test runs the poll runnable by hand, changing AudioManager state between
 * runs. The recording test pushes active-recording lists through ShadowAudioManager.
 */
package com.lanrodex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;

import com.epicgames.unreal.GameActivity;
import com.ixdaro.MobileLanrodex;
import com.lanrodex.sdk.jni.VxaAudioProcessingMode;
import com.lanrodex.sdk.jni.VxaRenderRoute;
import com.lanrodex.sdk.jni.androidsdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidAudioBridgeTest.ShadowAndroidsdk.class)
public class AndroidAudioBridgeTest {
    /** Answers and records the voice SDK's native functions. */
    @Implements(androidsdk.class)
    public static class ShadowAndroidsdk {
        /**
         * The fields are static because the shadowed methods are static. avoidConflicts decides
         * the answer to the conflict-avoidance query, and the other two fields count and log
         * calls.
         */
        static boolean avoidConflicts;
        static int recoveries;
        static List<Boolean> recorderEnabled = new ArrayList<>();

        @Implementation
        protected static boolean vxa_get_mobile_recording_conflicts_avoidance_enabled() {
            return avoidConflicts;
        }

        @Implementation
        protected static boolean vxa_is_recording_audio() {
            // This always reports true, so any check that asks whether the SDK is recording gets
            // yes.
            return true;
        }

        @Implementation
        protected static void vxa_recover_from_audio_interruption() {
            // Each call adds one to the count. The poller test reads this count after every run to
            // see whether a recovery happened.
            recoveries++;
        }

        @Implementation
        protected static void vxa_enable_audio_recorder(boolean enabled) {
            // Keeps each call's argument in order, so the test can check the exact sequence of
            // enable and disable calls.
            recorderEnabled.add(enabled);
        }
    }

    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    /**
     * This is a singleton, so it is the same object in every test. Its settings may carry over
     * from earlier tests.
     */
    private final AndroidAudioBridge bridge = AndroidAudioBridge.getInstance();
    private AudioManager am;
    private ShadowAudioManager sam;

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Before
    public void setUp() {
        ShadowAndroidsdk.avoidConflicts = false;
        ShadowAndroidsdk.recoveries = 0;
        ShadowAndroidsdk.recorderEnabled.clear();
        am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        sam = shadowOf(am);
        // These two devices are the ones setCommunicationDevice can choose from and the ones the
        // poller compares against.
        sam.setAvailableCommunicationDevices(Arrays.asList(speaker, earpiece));
    }

    private void init() {
        // onCreate sets the static GameActivity instance that JT_InitLanrodex needs.
        Robolectric.buildActivity(GameActivity.class).setup();
        assertTrue(MobileLanrodex.JT_InitLanrodex());
    }

    private void recordings(int count, boolean notify) {
        List<AudioRecordingConfiguration> configs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Makes count MIC recordings with session ids 0 through count - 1.
            configs.add(sam.createActiveRecordingConfiguration(MediaRecorder.AudioSource.MIC, i, "app"));
        }
        // notify decides whether registered recording callbacks fire. The poller test passes false
        // so that only its own poll runs see the change.
        sam.setActiveRecordingConfigurations(configs, notify);
    }

    @Test
    public void initNeedsLiveGameActivity() {
        // destroy clears GameActivity's static instance, so init must fail until a new activity is
        // set up.
        Robolectric.buildActivity(GameActivity.class).setup().destroy();
        assertFalse(MobileLanrodex.JT_InitLanrodex());
        init();
    }

    @Test
    public void bridgeRoutesAudioOnAudioManager() {
        init();
        bridge.setSpeakerphoneEnabled(true);
        assertTrue(am.isSpeakerphoneOn());
        assertTrue(bridge.setCommunicationDevice(VxaRenderRoute.Speaker));
        assertSame(speaker, am.getCommunicationDevice());
        assertEquals(VxaRenderRoute.Speaker, bridge.getCommunicationDevice());
        bridge.setAudioProcessingMode(VxaAudioProcessingMode.VoiceCommunication);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
    }

    @Test
    public void pollerRecoversFromEachInterruptionAtMostThreeTimes() {
        init();
        // These three calls set the intended state: communication mode, speakerphone off, and the
        // earpiece as the device. Later runs compare AudioManager against this state.
        bridge.setAudioProcessingMode(VxaAudioProcessingMode.VoiceCommunication);
        bridge.setSpeakerphoneEnabled(false);
        bridge.setCommunicationDevice(VxaRenderRoute.Earpiece);
        CallsAudioInterruptionListener listener =
                ReflectionHelpers.getField(AudioChangeListener.getInstance(), "mCallsAudioInterruptionListener");
        Runnable poll = listener.new CheckAudioAndApplyChangesRunnable();

        poll.run();
        am.setMode(AudioManager.MODE_IN_CALL);
        // An IN_CALL mode is expected to count as no recovery.
        poll.run();
        // No communication device selected: neither speaker nor SCO, and the poller goes on.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.clearCommunicationDevice();
        poll.run();
        assertEquals(0, ShadowAndroidsdk.recoveries);

        // Speakerphone drift: the communication device moved to the speaker.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setCommunicationDevice(speaker);
        // The device has drifted to the speaker, so one recovery is counted, and the mode is
        // expected back at NORMAL afterwards.
        poll.run();
        assertEquals(1, ShadowAndroidsdk.recoveries);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());

        // Mode drift only (NORMAL, intended IN_COMMUNICATION): capped at three.
        am.setCommunicationDevice(earpiece);
        // The mode is still NORMAL against the intended IN_COMMUNICATION. The three runs count
        // recoveries 2, 3 and 3, because the third run is over the cap.
        poll.run();
        poll.run();
        poll.run();
        assertEquals(3, ShadowAndroidsdk.recoveries);
        // Settings back as intended end the interruption; the next one is recovered again.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // With the mode matching again, this run ends the interruption, so the drift on the next
        // run counts as a new one and gives 4.
        poll.run();
        am.setMode(AudioManager.MODE_NORMAL);
        poll.run();
        assertEquals(4, ShadowAndroidsdk.recoveries);

        // Conflict avoidance: two recordings hold off and reset the count; one lets it recover.
        ShadowAndroidsdk.avoidConflicts = true;
        recordings(2, false);
        // With conflict avoidance on and two active recordings, the poller must leave the mode
        // alone.
        poll.run();
        assertEquals(4, ShadowAndroidsdk.recoveries);
        recordings(1, false);
        // With one recording the poller recovers again and the count reaches 5.
        poll.run();
        assertEquals(5, ShadowAndroidsdk.recoveries);
    }

    @Test
    public void recordingCallbackTogglesRecorderAndScoFails() {
        init();
        // Registration is what lets the notified recording changes below reach the bridge.
        bridge.registerAudioRouteChangeListeners();
        ShadowAndroidsdk.avoidConflicts = true;
        recordings(0, true);
        recordings(1, true);
        recordings(2, true);
        // Three notified changes with conflict avoidance on yield exactly two calls, enable and
        // then disable.
        assertEquals(Arrays.asList(true, false), ShadowAndroidsdk.recorderEnabled);
        bridge.unregisterAudioRouteChangeListeners();
        recordings(0, true);
        // After unregistering, a further change adds no call.
        assertEquals(2, ShadowAndroidsdk.recorderEnabled.size());

        // connectBluetoothSco is expected to report false in this environment.
        assertFalse(bridge.connectBluetoothSco());
    }
}
