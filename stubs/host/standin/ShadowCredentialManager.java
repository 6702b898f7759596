// Stand-in for the device's Google sign-in service, which can't be had here: a Robolectric shadow of
// the framework's android.credentials.CredentialManager (androidx CredentialManager calls it on SDK
// 34+). Its getCredential answers every request on the given executor with a Google ID token
// credential for a test account, or with the error type set in errorType. Tests apply it with
// @Config(shadows = ShadowCredentialManager.class).
package standin;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    public static final String ID_TOKEN = "test-id-token";
    public static final String EMAIL = "test.player@example.com";
    public static final String DISPLAY_NAME = "Test Player";

    /** Null answers with the credential; else a GetCredentialException.TYPE_* to fail with. */
    public static String errorType = null;
    /** How many requests reached the service. */
    public static int requests = 0;

    /** Sets the service back to answering with the credential. */
    public static void reset() {
        errorType = null;
        requests = 0;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        requests++;
        // The answer is queued whether or not the request is later cancelled, as a late answer
        // from the service would be.
        String error = errorType;
        executor.execute(() -> {
            if (error != null) {
                callback.onError(new GetCredentialException(error, "test service: " + error));
                return;
            }
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setIdToken(ID_TOKEN)
                    .setId(EMAIL)
                    .setDisplayName(DISPLAY_NAME)
                    .build();
            callback.onResult(new GetCredentialResponse(new Credential(
                    GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.getData())));
        });
    }
}
