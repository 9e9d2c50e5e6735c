// Stand-in for androidx.credentials.playservices.controllers.identitycredentials.signalcredentialstate.SignalCredentialStateController (AAR-only library): results and errors go to the callback given; Play services are not on this device.
package androidx.credentials.playservices.controllers.identitycredentials.signalcredentialstate;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.SignalCredentialStateResponse;
import androidx.credentials.playservices.controllers.CredentialProviderController;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class SignalCredentialStateController extends CredentialProviderController {
    public static void e(CredentialManagerCallback callback, SignalCredentialStateResponse response) {
        callback.onResult(response);
    }

    /** Play services are missing: the callback gets that error (CallbackRunnable 1). */
    public static void g(CredentialManagerCallback callback) {
        callback.onError(getUnavailable());
    }
}
