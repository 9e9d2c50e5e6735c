// Stand-in for androidx.credentials.playservices.controllers.CredentialProviderController (AAR-only library): base of the Play-services controllers. Play services are not on this device: a request ends in an error, and results and errors go to the callback given.
package androidx.credentials.playservices.controllers;

import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;

import java.util.concurrent.Executor;

import a2.i_2;
import functions.Reference;
import kotlin.jvm.internal.q_2;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class CredentialProviderController {
    static final String NO_PLAY_SERVICES = "Google Play services are not available on this device";

    /** The callback and executor of the request this controller serves. */
    public CredentialManagerCallback callback;
    public Executor executor;

    /** Hands result to callback. */
    public static void a(CredentialManagerCallback callback, Object result) {
        callback.onResult(result);
    }

    /** Hands result to callback on executor. */
    public static Object b(Executor executor, CredentialManagerCallback callback, Object result) {
        executor.execute(() -> a(callback, result));
        return i_2.a;
    }

    public static final class Companion {
        private Companion() {
        }

        /** Hands the captured get-credential exception to onError. */
        public static Object a(Reference onError, q_2<?> exception) {
            return onError.invoke(exception.element);
        }

        /** Hands the captured create-credential exception to onError. */
        public static Object b(Reference onError, q_2<?> exception) {
            return onError.invoke(exception.element);
        }
    }

    /** Keeps the callback and executor of a request handed to this controller. */
    protected final void serve(Executor executor, CredentialManagerCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    /** Unless signal was cancelled, error goes to this controller's callback on its executor. */
    protected final Object fail(CancellationSignal signal, Exception error) {
        return ResponseUtils.Companion.a(signal, () -> {
            executor.execute(() -> callback.onError(error));
            return i_2.a;
        });
    }

    protected static GetCredentialException getUnavailable() {
        return new GetCredentialUnsupportedException(NO_PLAY_SERVICES);
    }

    protected static CreateCredentialException createUnavailable() {
        return new CreateCredentialException(CreateCredentialException.TYPE_UNSUPPORTED, NO_PLAY_SERVICES);
    }
}
