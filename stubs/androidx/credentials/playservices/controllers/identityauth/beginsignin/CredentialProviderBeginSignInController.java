// Stand-in for androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController (AAR-only library): Play services sign-in is not on this device, so a request fails; results and errors go to the controller's callback.
package androidx.credentials.playservices.controllers.identityauth.beginsignin;

import android.os.CancellationSignal;

import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.playservices.controllers.CredentialProviderController;
import androidx.credentials.playservices.controllers.ResponseUtils;

import authrequests.BeginSignInRequest;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

@SuppressWarnings("unchecked")
public final class CredentialProviderBeginSignInController extends CredentialProviderController {
    /** Sends the request to Play services, which are not here: unless cancelled, the callback gets the error. */
    public static Object d(CancellationSignal signal, CredentialProviderBeginSignInController controller, BeginSignInRequest request) {
        return controller.fail(signal, getUnavailable());
    }

    public static void f(CredentialProviderBeginSignInController controller, GetCredentialResponse response) {
        controller.callback.onResult(response);
    }

    public static void l(CredentialProviderBeginSignInController controller, GetCredentialUnknownException exception) {
        controller.callback.onError(exception);
    }

    public static void m(CredentialProviderBeginSignInController controller, Ref.ObjectRef<?> exception) {
        controller.callback.onError(exception.element);
    }

    public static Object t(CancellationSignal signal, Function0 onResult) {
        return ResponseUtils.Companion.a(signal, onResult);
    }
}
