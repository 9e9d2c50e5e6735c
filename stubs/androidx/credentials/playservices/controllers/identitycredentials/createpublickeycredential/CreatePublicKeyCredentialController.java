// Stand-in for androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController (AAR-only library): Play services are not on this device, so a request fails; results and errors go to the callback given.
package androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential;

import android.os.CancellationSignal;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.playservices.controllers.CredentialProviderController;
import androidx.credentials.playservices.controllers.ResponseUtils;

import java.util.concurrent.Executor;

import kotlin.Unit;
import app.adapters.CallbackRunnable;
import app.adapters.CredentialSupplier;
import app.credentials.dispatch.CallbackResponseRunnable;
import kotlin.jvm.functions.Function0;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class CreatePublicKeyCredentialController extends CredentialProviderController {
    public static void e(CreatePublicKeyCredentialController controller, CreateCredentialResponse response) {
        controller.callback.onResult(response);
    }

    public static void f(CredentialManagerCallback callback, CreateCredentialException exception) {
        callback.onError(exception);
    }

    public static Object g(Executor executor, CredentialManagerCallback callback, CreatePublicKeyCredentialResponse response) {
        executor.execute(new CallbackResponseRunnable(callback, response, 1));
        return Unit.INSTANCE;
    }

    /** Play services are missing: the callback gets that error (CallbackRunnable 11). */
    public static void h(CredentialManagerCallback callback) {
        callback.onError(createUnavailable());
    }

    /** Play services are missing: the callback gets that error (CallbackRunnable 10). */
    public static void i(CredentialManagerCallback callback) {
        callback.onError(createUnavailable());
    }

    public static void s(CredentialManagerCallback callback, CreateCredentialResponse response) {
        callback.onResult(response);
    }

    /** Sends the request to Play services, which are not here: unless cancelled, the callback gets the error. */
    public static Object t(CancellationSignal signal, CreatePublicKeyCredentialController controller, Executor executor,
            CredentialManagerCallback callback, k1.g_2 request) {
        controller.serve(executor, callback);
        return ResponseUtils.Companion.a(signal, new CredentialSupplier(executor, callback, 8));
    }

    public static Object v(CancellationSignal signal, Function0 onResult) {
        return ResponseUtils.Companion.a(signal, onResult);
    }

    public static Object w(Executor executor, CredentialManagerCallback callback) {
        executor.execute(new CallbackRunnable(callback, 11));
        return Unit.INSTANCE;
    }

    public static Object x(Executor executor, CredentialManagerCallback callback) {
        executor.execute(new CallbackRunnable(callback, 10));
        return Unit.INSTANCE;
    }
}
