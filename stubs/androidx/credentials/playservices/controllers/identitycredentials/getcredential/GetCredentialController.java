// Stand-in for androidx.credentials.playservices.controllers.identitycredentials.getcredential.GetCredentialController (AAR-only library): Play services are not on this device, so a request ends in an error for the callback given.
package androidx.credentials.playservices.controllers.identitycredentials.getcredential;

import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.playservices.controllers.CredentialProviderController;
import androidx.credentials.playservices.controllers.ResponseUtils;

import java.util.concurrent.Executor;

import kotlin.Unit;
import app.adapters.CallbackRunnable;
import app.adapters.CredentialSupplier;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class GetCredentialController extends CredentialProviderController {
    /** Sends the request to Play services, which are not here: unless cancelled, the callback gets the error. */
    public static Object c(CancellationSignal signal, GetCredentialController controller, Executor executor,
            CredentialManagerCallback callback, k1.p_2 request) {
        controller.serve(executor, callback);
        return ResponseUtils.Companion.a(signal, new CredentialSupplier(executor, callback, 10));
    }

    /** Play services are missing: the callback gets that error (CallbackRunnable's default). */
    public static void d(CredentialManagerCallback callback) {
        callback.onError(getUnavailable());
    }

    public static Object f(Executor executor, CredentialManagerCallback callback) {
        executor.execute(new CallbackRunnable(callback, 12));
        return Unit.INSTANCE;
    }
}
