// Stand-in for androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController (AAR-only library): Block Store is not on this device, so a request fails; results and errors go to the callback given.
package androidx.credentials.playservices.controllers.blockstore.getrestorecredential;

import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.playservices.controllers.CredentialProviderController;
import androidx.credentials.playservices.controllers.ResponseUtils;

import java.util.concurrent.Executor;

import kotlin.Unit;
import app.adapters.GetResponseRunnable;
import app.credentials.dispatch.CallbackErrorRunnable;
import app.credentials.dispatch.ErrorDispatcher;
import app.credentials.dispatch.ResultSupplier;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class CredentialProviderGetRestoreCredentialController extends CredentialProviderController {
    public static Object c(Exception exception, Executor executor, CredentialManagerCallback callback) {
        executor.execute(new CallbackErrorRunnable(callback, exception, 1));
        return Unit.INSTANCE;
    }

    public static void d(CredentialManagerCallback callback, GetCredentialResponse response) {
        callback.onResult(response);
    }

    /** Sends the request to Block Store, which is not here: its failure listener gets the error. */
    public static Object g(CredentialProviderGetRestoreCredentialController controller, CancellationSignal signal,
            Executor executor, CredentialManagerCallback callback, Q0.e_2 request) {
        controller.serve(executor, callback);
        new ErrorDispatcher(signal, executor, callback, 1).g(new UnsupportedOperationException("Block Store is not available on this device"));
        return Unit.INSTANCE;
    }

    public static Object h(Executor executor, CredentialManagerCallback callback, GetCredentialResponse response) {
        executor.execute(new GetResponseRunnable(callback, response, 1));
        return Unit.INSTANCE;
    }

    public static void i(CredentialManagerCallback callback, Exception exception) {
        callback.onError(new GetCredentialUnknownException(exception.getMessage()));
    }

    /** The failure listener: unless cancelled, the error is posted to the callback. */
    public static Object j(CancellationSignal signal, Executor executor, CredentialManagerCallback callback, Exception exception) {
        return ResponseUtils.Companion.a(signal, new ResultSupplier(executor, callback, exception, 1));
    }
}
