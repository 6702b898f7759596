/*
 * Tests MobileImagePicker under Robolectric, with its native callbacks shadowed into
 * NativeCallbacks.calls. One test runs the full gallery launch and result path through the
 * activity. The other calls JT_OnActivityResult directly to check each failure message and whether
 * the result is consumed. Image content comes from streams registered with the shadow content
 * resolver.
 */
package com.ixdaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.epicgames.unreal.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeCallbacks.Picker.class)
public class MobileImagePickerTest {
    private GameActivity activity;

    @Before
    public void setUp() {
        NativeCallbacks.calls.clear();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Registers the bytes as the stream for a content URI. URIs left unregistered cannot be read.
     */
    private static Uri image(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://media.test/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    @Test
    public void pickedImageBytesReachNative() {
        // The launch happens on the main looper, so the loop is drained before the started intent
        // is read.
        assertTrue(MobileImagePicker.JT_OpenGallery());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 7331 is the picker's request code, and results carrying other codes are not consumed.
        assertEquals(7331, started.requestCode);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.getAction());

        Uri uri = image("1", "image-bytes".getBytes());
        // The result goes through the activity's onActivityResult to the picker, and the shadow
        // records the bytes as text.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(Arrays.asList("picked image-bytes"), NativeCallbacks.calls);
    }

    @Test
    public void otherResultsAreReportedOrLeft() {
        // One byte over the 10 MB limit.
        Uri big = image("big", new byte[10 * 1024 * 1024 + 1]);
        Uri unregistered = Uri.parse("content://media.test/none");
        // The same intent object is reused, and setData on it later mutates it.
        Intent none = new Intent();
        // A cancelled result is still consumed and reports "canceled".
        assertTrue(MobileImagePicker.JT_OnActivityResult(7331, Activity.RESULT_CANCELED, null));
        assertTrue(MobileImagePicker.JT_OnActivityResult(7331, Activity.RESULT_OK, none));
        // An unregistered URI fails to read, and the message ends with the exception's text.
        assertTrue(MobileImagePicker.JT_OnActivityResult(7331, Activity.RESULT_OK, none.setData(unregistered)));
        assertTrue(MobileImagePicker.JT_OnActivityResult(7331, Activity.RESULT_OK, new Intent().setData(big)));
        // A foreign request code returns false and records nothing, which leaves four entries.
        assertFalse(MobileImagePicker.JT_OnActivityResult(1, Activity.RESULT_OK, new Intent().setData(big)));
        assertEquals(4, NativeCallbacks.calls.size());
        assertEquals("canceled", NativeCallbacks.calls.get(0));
        assertEquals("error 4 Intent data or URI is null", NativeCallbacks.calls.get(1));
        assertTrue(NativeCallbacks.calls.get(2).startsWith("error 5 Failed to read image bytes: "));
        assertEquals("error 5 Image exceeds 10 MB limit", NativeCallbacks.calls.get(3));
    }
}
