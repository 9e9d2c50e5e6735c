// Stand-in for androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController (AAR-only library): the Google sign-in screen is not on this device, so a request fails; results and errors go to the controller's callback.
package androidx.credentials.playservices.controllers.identityauth.getsigninintent;

import android.app.PendingIntent;
import android.os.CancellationSignal;

import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.playservices.controllers.CredentialProviderController;
import androidx.credentials.playservices.controllers.ResponseUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

@SuppressWarnings("unchecked")
public final class CredentialProviderGetSignInIntentController extends CredentialProviderController {
    public static void h(CredentialProviderGetSignInIntentController controller, GetCredentialUnsupportedException exception) {
        controller.callback.onError(exception);
    }

    /** The pending intent leads to Play services, which are not here: unless cancelled, the callback gets the error. */
    public static Object i(CancellationSignal signal, CredentialProviderGetSignInIntentController controller, PendingIntent pendingIntent) {
        return controller.fail(signal, getUnavailable());
    }

    public static Object j(CancellationSignal signal, Function0 onResult) {
        return ResponseUtils.Companion.a(signal, onResult);
    }

    public static void o(CredentialProviderGetSignInIntentController controller, Ref.ObjectRef<?> exception) {
        controller.callback.onError(exception.element);
    }

    public static void q(CredentialProviderGetSignInIntentController controller, GetCredentialUnknownException exception) {
        controller.callback.onError(exception);
    }

    public static void u(CredentialProviderGetSignInIntentController controller, GetCredentialResponse response) {
        controller.callback.onResult(response);
    }
}
