/*
 * Tests MobileWebViewOverlay through MobileInfo's open and close entry points under Robolectric,
 * with the native close callback shadowed into NativeCallbacks.calls. The overlay is expected to
 * be added to the decor view and to replace, not stack, when opened again. It should hold portrait
 * orientation while shown and restore the earlier orientation after closing. An open that arrives
 * while a close is in progress keeps the sheet, and the callback fires once for each completed
 * close.
 */
package com.ixdaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.epicgames.unreal.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeCallbacks.Overlay.class)
public class MobileWebViewOverlayTest {
    private GameActivity activity;
    private ViewGroup decor;

    @Before
    public void setUp() {
        NativeCallbacks.calls.clear();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        decor = (ViewGroup) activity.getWindow().getDecorView();
    }

    private static void settle() {
        // Advances the main-looper clock by two seconds so that delayed open and close steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private WebView open(String url) {
        int before = decor.getChildCount();
        MobileInfo.JT_OpenLinkInApp(activity, url);
        settle();
        assertEquals(before + 1, decor.getChildCount());
        // Assumes a layout where the new container's child 1 is the sheet and the sheet's child 2
        // is the WebView, so layout changes break this helper.
        ViewGroup sheet = (ViewGroup) ((ViewGroup) decor.getChildAt(before)).getChildAt(1);
        return (WebView) sheet.getChildAt(2);
    }

    @Test
    public void linkOpensInASheetAndClosesOnce() {
        // Sets a non-default orientation so the test can check that closing restores it.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        WebView page = open("https://www.example.com/news?id=1");
        assertEquals("https://www.example.com/news?id=1", shadowOf(page).getLastLoadedUrl());
        ArrayList<View> host = new ArrayList<>();
        // Exactly one view shows the link's host.
        decor.findViewsWithText(host, "example.com", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, host.size());
        assertTrue(MobileWebViewOverlay.isOverlayVisible());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Repeated closes before and after the first one completes still give a single "closed".
        MobileInfo.JT_CloseWebViewOverlay();
        MobileInfo.JT_CloseWebViewOverlay();
        settle();
        MobileInfo.JT_CloseWebViewOverlay();
        settle();
        assertFalse(page.isAttachedToWindow());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(Arrays.asList("closed"), NativeCallbacks.calls);
    }

    @Test
    public void aLinkOpenedOverAShownSheetReplacesItAndTheCloseRestoresTheOrientationFromBeforeTheFirst() {
        WebView first = open("https://example.com/a");
        int children = decor.getChildCount();
        // A second open while one sheet is shown.
        MobileInfo.JT_OpenLinkInApp(activity, "https://example.com/b");
        settle();
        // The old WebView is detached and the child count is unchanged, so the sheet was replaced,
        // not stacked.
        assertFalse(first.isAttachedToWindow());
        assertEquals(children, decor.getChildCount());

        MobileInfo.JT_CloseWebViewOverlay();
        settle();
        assertEquals(children - 1, decor.getChildCount());
        // Expects SENSOR_LANDSCAPE, the orientation from before the first open, not the portrait
        // used by the replaced sheet.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(Arrays.asList("closed"), NativeCallbacks.calls);
    }

    @Test
    public void aLinkOpenedWhileTheSheetClosesStaysOpen() {
        int children = decor.getChildCount();
        open("https://example.com/a");
        // Opened as the hide animation starts, then during the wait for landscape after it.
        for (int delay : new int[] { 0, 400 }) {
            MobileInfo.JT_CloseWebViewOverlay();
            // Delay 0 opens right after the close starts, and 400 ms opens partway through the
            // close sequence.
            if (delay > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
            }
            MobileInfo.JT_OpenLinkInApp(activity, "https://example.com/b");
            settle();
            // One overlay is shown again, in portrait.
            assertEquals(children + 1, decor.getChildCount());
            assertTrue(MobileWebViewOverlay.isOverlayVisible());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        }
        // No close completed, so nothing was reported.
        assertTrue(NativeCallbacks.calls.isEmpty());
    }

    @Test
    public void backGoesBackInThePageBeforeClosing() {
        int children = decor.getChildCount();
        // An empty URL adds no overlay.
        MobileInfo.JT_OpenLinkInApp(activity, "");
        settle();
        assertEquals(children, decor.getChildCount());

        WebView page = open("https://example.com/a");
        shadowOf(page).setCanGoBack(true);
        // While the page has history, back steps the page back and keeps the sheet.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(MobileWebViewOverlay.isOverlayVisible());
        shadowOf(page).setCanGoBack(false);
        // Without history, back closes the sheet and reports "closed".
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals(children, decor.getChildCount());
        assertEquals(Arrays.asList("closed"), NativeCallbacks.calls);
    }
}
