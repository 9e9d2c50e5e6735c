// Stand-in for androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController (AAR-only library): Play services are not on this device, so a request fails; results go to the controller's callback.
package androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential;

import android.os.CancellationSignal;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.playservices.controllers.CredentialProviderController;
import androidx.credentials.playservices.controllers.ResponseUtils;

import kotlin.jvm.functions.Function0;
import identityrequests.CredentialRequest;

@SuppressWarnings("unchecked")
public final class CreatePasswordCredentialController extends CredentialProviderController {
    public static void j(CreatePasswordCredentialController controller, CreateCredentialResponse response) {
        controller.callback.onResult(response);
    }

    public static Object n(CancellationSignal signal, Function0 onResult) {
        return ResponseUtils.Companion.a(signal, onResult);
    }

    /** Sends the request to Play services, which are not here: unless cancelled, the callback gets the error. */
    public static Object p(CancellationSignal signal, CreatePasswordCredentialController controller, CredentialRequest request) {
        return controller.fail(signal, createUnavailable());
    }
}
