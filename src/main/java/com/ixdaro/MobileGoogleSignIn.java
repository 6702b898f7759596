/*
 * Runs Google Sign-In through the AndroidX Credential Manager for native code and reports each
 * outcome through the two native callbacks, keyed by the caller's request id. Public entry points
 * only post work to the main looper, and credential callbacks arrive there through a posting
 * executor, so activeRequestId and cancellationSignal are only touched on the main thread. A new
 * request cancels any outstanding one first. finishRequest lets through only the result whose id
 * matches activeRequestId, so each request yields at most one native callback and an id that is no
 * longer current yields none.
 */
package com.ixdaro;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.epicgames.unreal.GameActivity;
import com.epicgames.unreal.Logger;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.security.SecureRandom;

// Google Sign-In through CredentialManager.
public class MobileGoogleSignIn {

    public static final Logger Log = new Logger("UE", "MobileGoogleSignIn");
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Id of the request whose result may still be reported; 0 means none is pending.
     */
    private static long activeRequestId = 0;
    /**
     * Kept so that a later request, cancelSignIn or cleanup can abort the pending
     * getCredentialAsync call.
     */
    private static CancellationSignal cancellationSignal = null;

    // Native callbacks to C++
    public static native void nativeOnSignInSuccess(long requestId, String idToken, String email, String displayName);
    public static native void nativeOnSignInError(long requestId, String errorMessage);

    public static void startSignInWithClientId(long requestId, String serverClientId) {
        // Callable from any thread; the work is posted so it runs on the main thread with the
        // callbacks and cancellation.
        mainHandler.post(() -> startSignIn(requestId, serverClientId));
    }

    private static void startSignIn(long requestId, String serverClientId) {
        // Cancelling before recording the new id matters: cancelActiveRequest zeroes
        // activeRequestId, so a late error from the old request fails finishRequest and is not
        // reported as this request's failure.
        cancelActiveRequest();
        activeRequestId = requestId;
        if(serverClientId==null||serverClientId.isEmpty()){
            finishWithError(requestId,"Sign-In disabled. PlayGamesClientId not configured in Project Settings.");
            return;
        }

        Activity activity = GameActivity.Get();
        if (activity == null) {
            finishWithError(requestId, "Cannot get current Activity");
            return;
        }

        try {
            // Offers every Google account on the device, not only ones used before, and requires
            // an explicit pick; each request carries a fresh random nonce.
            GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                    .setServerClientId(serverClientId)
                    .setNonce(generateNonce())
                    .setFilterByAuthorizedAccounts(false)
                    .setAutoSelectEnabled(false)
                    .build();

            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build();

            cancellationSignal = new CancellationSignal();

            CredentialManager credentialManager = CredentialManager.create(activity);


            // The executor posts results to the main handler, and both callbacks pass the captured
            // requestId rather than reading activeRequestId, so a late result for an older request
            // is recognised as stale.
            credentialManager.getCredentialAsync(
                    activity,
                    request,
                    cancellationSignal,
                    command -> mainHandler.post(command), // Executor that runs on the main thread
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            handleCredentialResponse(requestId, result);
                        }

                        @Override
                        public void onError(GetCredentialException e) {
                            handleSignInError(requestId, e);
                        }
                    });

        } catch (Exception e) {
            // Catches failures from the builders or CredentialManager; finishWithError also clears
            // cancellationSignal, which may already be assigned.
            finishWithError(requestId, "Failed to start Google Sign-In: " + e.getMessage());
        }
    }



    /**
     * Produces 32 lowercase hex characters from 16 random bytes; %02x prints two digits even for
     * negative bytes, e.g. -1 becomes ff and 10 becomes 0a.
     */
    private static String generateNonce() {
        byte[] nonceBytes = new byte[16];
        new SecureRandom().nextBytes(nonceBytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : nonceBytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Claims the result for requestId: true only for the current request, which is then cleared,
     * so a second result for the same id returns false.
     */
    private static boolean finishRequest(long requestId) {
        if (activeRequestId != requestId) {
            return false;
        }
        activeRequestId = 0;
        cancellationSignal = null;
        return true;
    }

    private static void finishWithError(long requestId, String message) {
        if (finishRequest(requestId)) {
            nativeOnSignInError(requestId, message);
        }
    }

    private static void handleCredentialResponse(long requestId, GetCredentialResponse response) {
        // The request is finished before parsing, so the parse errors below call
        // nativeOnSignInError directly; finishWithError would now reject this id.
        if (!finishRequest(requestId)) {
            return;
        }
        try {
            Credential credential = response.getCredential();
            GoogleIdTokenCredential googleIdTokenCredential =
                    GoogleIdTokenCredential.createFrom(credential.getData());

            String idToken = googleIdTokenCredential.getIdToken();
            String email = googleIdTokenCredential.getId();
            String displayName = googleIdTokenCredential.getDisplayName();

            // Null fields become empty strings, so native code never receives null.
            nativeOnSignInSuccess(requestId,
                    idToken != null ? idToken : "",
                    email != null ? email : "",
                    displayName != null ? displayName : "");

        } catch (Exception e) {
            nativeOnSignInError(requestId, "Error processing sign-in response: " + e.getMessage());
        }
    }

    /**
     * Known Credential Manager exception types get fixed messages; any other type includes its own
     * message.
     */
    private static void handleSignInError(long requestId, GetCredentialException e) {
        String errorMessage;
        if (e instanceof GetCredentialCancellationException) {
            errorMessage = "Sign-in was cancelled by user";
        } else if (e instanceof NoCredentialException) {
            errorMessage = "No Google account available. Please add a Google account to your device";
        } else if (e instanceof GetCredentialInterruptedException) {
            errorMessage = "Sign-in process was interrupted";
        } else {
            errorMessage = "Sign-in failed: " + e.getMessage();
        }
        finishWithError(requestId, errorMessage);
    }

    private static void cancelActiveRequest() {
        // State is cleared before cancel() runs, so any callback caused by the cancellation finds
        // no matching request and is dropped.
        CancellationSignal signal = cancellationSignal;
        activeRequestId = 0;
        cancellationSignal = null;
        if (signal != null) {
            try {
                signal.cancel();
            } catch (Exception ex) {
                Log.error("Failed to cancel Google Sign-In: " + ex.getMessage());
            }
        }
    }

    public static void cancelSignIn(long requestId) {
        mainHandler.post(() -> {
            // Checked on the main thread, so cancelling a request that already finished or was
            // replaced does nothing.
            if (activeRequestId == requestId) {
                cancelActiveRequest();
            }
        });
    }

    public static void cleanup() {
        // Cancels whatever is pending regardless of id; no native callback follows for it.
        mainHandler.post(MobileGoogleSignIn::cancelActiveRequest);
    }
}
