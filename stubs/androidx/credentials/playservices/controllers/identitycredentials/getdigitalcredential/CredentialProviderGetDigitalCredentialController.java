// Stand-in for androidx.credentials.playservices.controllers.identitycredentials.getdigitalcredential.CredentialProviderGetDigitalCredentialController (AAR-only library): Play services are not on this device, so a request fails; errors go to the callback given.
package androidx.credentials.playservices.controllers.identitycredentials.getdigitalcredential;

import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.playservices.controllers.CredentialProviderController;

import java.util.concurrent.Executor;

import kotlin.Unit;
import app.adapters.GetExceptionRunnable;
import identityrequests.DigitalCredentialRequest;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class CredentialProviderGetDigitalCredentialController extends CredentialProviderController {
    /** Sends the request to Play services, which are not here: unless cancelled, the callback gets the error. */
    public static Object c(CancellationSignal signal, CredentialProviderGetDigitalCredentialController controller, DigitalCredentialRequest request) {
        return controller.fail(signal, getUnavailable());
    }

    public static Object d(Executor executor, CredentialManagerCallback callback, GetCredentialException exception) {
        executor.execute(new GetExceptionRunnable(callback, exception, 2));
        return Unit.INSTANCE;
    }

    public static void e(CredentialManagerCallback callback, GetCredentialException exception) {
        callback.onError(exception);
    }
}
