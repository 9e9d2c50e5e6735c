// Stand-in for androidx.credentials.playservices.controllers.blockstore.createrestorecredential.CredentialProviderCreateRestoreCredentialController (AAR-only library): Block Store is not on this device, so a request fails; results and errors go to the callback given.
package androidx.credentials.playservices.controllers.blockstore.createrestorecredential;

import android.os.CancellationSignal;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.playservices.controllers.CredentialProviderController;
import androidx.credentials.playservices.controllers.ResponseUtils;

import java.util.concurrent.Executor;

import kotlin.Unit;
import app.credentials.dispatch.CallbackErrorRunnable;
import app.credentials.dispatch.CallbackResponseRunnable;
import app.credentials.dispatch.ErrorDispatcher;
import app.credentials.dispatch.ResultSupplier;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class CredentialProviderCreateRestoreCredentialController extends CredentialProviderController {
    /** Sends the request to Block Store, which is not here: its failure listener gets the error. */
    public static Object c(CredentialProviderCreateRestoreCredentialController controller, CancellationSignal signal,
            Executor executor, CredentialManagerCallback callback, Q0.c_2 request) {
        controller.serve(executor, callback);
        new ErrorDispatcher(signal, executor, callback, 0).g(new UnsupportedOperationException("Block Store is not available on this device"));
        return Unit.INSTANCE;
    }

    public static Object e(Exception exception, Executor executor, CredentialManagerCallback callback) {
        executor.execute(new CallbackErrorRunnable(callback, exception, 0));
        return Unit.INSTANCE;
    }

    public static Object f(Executor executor, CredentialManagerCallback callback, CreateCredentialResponse response) {
        executor.execute(new CallbackResponseRunnable(callback, response, 0));
        return Unit.INSTANCE;
    }

    public static void g(CredentialManagerCallback callback, Exception exception) {
        callback.onError(new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, exception.getMessage()));
    }

    public static void i(CredentialManagerCallback callback, CreateCredentialResponse response) {
        callback.onResult(response);
    }

    /** The failure listener: unless cancelled, the error is posted to the callback. */
    public static Object k(CancellationSignal signal, Executor executor, CredentialManagerCallback callback, Exception exception) {
        return ResponseUtils.Companion.a(signal, new ResultSupplier(executor, callback, exception, 0));
    }
}
