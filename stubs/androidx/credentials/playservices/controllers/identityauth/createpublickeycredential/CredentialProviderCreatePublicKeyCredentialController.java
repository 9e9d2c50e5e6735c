// Stand-in for androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController (AAR-only library): the Play-services screen a pending intent would open is not on this device, so a request fails; results go to the controller's callback.
package androidx.credentials.playservices.controllers.identityauth.createpublickeycredential;

import android.app.PendingIntent;
import android.os.CancellationSignal;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.playservices.controllers.CredentialProviderController;
import androidx.credentials.playservices.controllers.ResponseUtils;

import kotlin.jvm.functions.Function0;

@SuppressWarnings("unchecked")
public final class CredentialProviderCreatePublicKeyCredentialController extends CredentialProviderController {
    public static Object d(CancellationSignal signal, Function0 onResult) {
        return ResponseUtils.Companion.a(signal, onResult);
    }

    public static void j(CredentialProviderCreatePublicKeyCredentialController controller, CreateCredentialResponse response) {
        controller.callback.onResult(response);
    }

    /** The pending intent leads to Play services, which are not here: unless cancelled, the callback gets the error. */
    public static Object x(CancellationSignal signal, CredentialProviderCreatePublicKeyCredentialController controller, PendingIntent pendingIntent) {
        return controller.fail(signal, createUnavailable());
    }
}
