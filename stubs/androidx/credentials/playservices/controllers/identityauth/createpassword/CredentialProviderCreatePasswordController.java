// Stand-in for androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController (AAR-only library): Play services are not on this device, so a request fails; results go to the controller's callback.
package androidx.credentials.playservices.controllers.identityauth.createpassword;

import android.os.CancellationSignal;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.playservices.controllers.CredentialProviderController;
import androidx.credentials.playservices.controllers.ResponseUtils;

import authrequests.CreatePasswordRequest;
import kotlin.jvm.functions.Function0;

@SuppressWarnings("unchecked")
public final class CredentialProviderCreatePasswordController extends CredentialProviderController {
    public static Object c(CancellationSignal signal, Function0 onResult) {
        return ResponseUtils.Companion.a(signal, onResult);
    }

    public static void g(CredentialProviderCreatePasswordController controller, CreateCredentialResponse response) {
        controller.callback.onResult(response);
    }

    /** Sends the request to Play services, which are not here: unless cancelled, the callback gets the error. */
    public static Object j(CancellationSignal signal, CredentialProviderCreatePasswordController controller, CreatePasswordRequest request) {
        return controller.fail(signal, createUnavailable());
    }
}
