/*
 * Tests MobileGoogleSignIn under Robolectric with a shadowed credential manager and with the
 * native sign-in callbacks shadowed into NativeCallbacks.calls. Each test starts requests by id,
 * drains the main looper, then compares the recorded lines. ShadowCredentialManager counts the
 * requests it receives and fails them with errorType when that is set.
 */
package com.ixdaro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.credentials.GetCredentialException;
import android.os.Looper;

import com.epicgames.unreal.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.ShadowCredentialManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCredentialManager.class, NativeCallbacks.SignIn.class})
public class MobileGoogleSignInTest {
    private static final String CLIENT = "client-id.apps.example.com";
    // The success line NativeCallbacks.SignIn records, with token, email and display name after
    // the id.
    private static final String ACCOUNT = ShadowCredentialManager.ID_TOKEN + " "
            + ShadowCredentialManager.EMAIL + " " + ShadowCredentialManager.DISPLAY_NAME;

    @Before
    public void setUp() {
        // Both the call list and the shadow state are static, so they are reset before each test.
        NativeCallbacks.calls.clear();
        ShadowCredentialManager.reset();
        // Gives each test a created, started and resumed GameActivity.
        Robolectric.buildActivity(GameActivity.class).setup();
    }

    private static void idle() {
        // Results are posted to the main looper, so assertions come only after it is drained.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInDeliversTheAccountToNative() {
        MobileGoogleSignIn.startSignInWithClientId(7, CLIENT);
        idle();
        assertEquals(Arrays.asList("7 " + ACCOUNT), NativeCallbacks.calls);
    }

    @Test
    public void errorsReachNativeWithTheirMessages() {
        MobileGoogleSignIn.startSignInWithClientId(1, "");
        idle();
        // An empty client id is refused before any credential request is made.
        assertEquals(0, ShadowCredentialManager.requests);
        ShadowCredentialManager.errorType = GetCredentialException.TYPE_USER_CANCELED;
        MobileGoogleSignIn.startSignInWithClientId(2, CLIENT);
        idle();
        ShadowCredentialManager.errorType = GetCredentialException.TYPE_NO_CREDENTIAL;
        MobileGoogleSignIn.startSignInWithClientId(3, CLIENT);
        idle();
        assertEquals(Arrays.asList(
                "1 Sign-In disabled. PlayGamesClientId not configured in Project Settings.",
                "2 Sign-in was cancelled by user",
                "3 No Google account available. Please add a Google account to your device"),
                NativeCallbacks.calls);
    }

    @Test
    public void onlyTheActiveRequestIsAnsweredOrCancelled() {
        MobileGoogleSignIn.startSignInWithClientId(1, CLIENT);
        // Id 99 is not the active request, so this cancel has no effect.
        MobileGoogleSignIn.cancelSignIn(99);
        MobileGoogleSignIn.startSignInWithClientId(2, CLIENT);
        // Request 2 replaced 1 as the active request, so cancelling 1 leaves 2 running and 1 never
        // answered.
        MobileGoogleSignIn.cancelSignIn(1);
        idle();
        MobileGoogleSignIn.startSignInWithClientId(3, CLIENT);
        // Cancelling the active request by its own id means request 3 reports nothing.
        MobileGoogleSignIn.cancelSignIn(3);
        idle();
        // All three starts reached the credential manager, but only request 2 was answered.
        assertEquals(3, ShadowCredentialManager.requests);
        assertEquals(Arrays.asList("2 " + ACCOUNT), NativeCallbacks.calls);
    }
}
