// Stand-in for androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController (AAR-only library): Play services are not on this device, so a request fails; results and errors go to the callback given.
package androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential;

import android.os.CancellationSignal;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.playservices.controllers.CredentialProviderController;
import androidx.credentials.playservices.controllers.ResponseUtils;

import java.util.concurrent.Executor;

import kotlin.Unit;
import app.credentials.dispatch.CallbackErrorRunnable;
import app.credentials.dispatch.ResultSupplier;
import identityrequests.CredentialRequest;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class CreateDigitalCredentialController extends CredentialProviderController {
    public static void c(CreateDigitalCredentialController controller, CreateCredentialResponse response) {
        controller.callback.onResult(response);
    }

    public static void e(CredentialManagerCallback callback, Exception exception) {
        callback.onError(new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, exception.getMessage()));
    }

    /** Sends the request to Play services, which are not here: unless cancelled, the callback gets the error. */
    public static Object f(CancellationSignal signal, CreateDigitalCredentialController controller, CredentialRequest request) {
        return controller.fail(signal, createUnavailable());
    }

    /** The failure listener: unless cancelled, the error is posted to the callback. */
    public static Object g(CancellationSignal signal, Executor executor, CredentialManagerCallback callback, Exception exception) {
        return ResponseUtils.Companion.a(signal, new ResultSupplier(executor, callback, exception, 3));
    }

    public static Object h(CancellationSignal signal, kotlin.jvm.functions.Function0 onResult) {
        return ResponseUtils.Companion.a(signal, onResult);
    }

    public static Object m(Exception exception, Executor executor, CredentialManagerCallback callback) {
        executor.execute(new CallbackErrorRunnable(callback, exception, 3));
        return Unit.INSTANCE;
    }
}
