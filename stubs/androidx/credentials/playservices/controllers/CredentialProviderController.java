// Stand-in for androidx.credentials.playservices.controllers.CredentialProviderController (AAR-only library): base of the Play-services controllers. Play services are not on this device: a request ends in an error, and results and errors go to the callback given.
package androidx.credentials.playservices.controllers;

import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;

import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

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
        return Unit.INSTANCE;
    }

    public static final class Companion {
        private Companion() {
        }

        /** Hands the captured get-credential exception to onError. */
        public static Object a(Function1 onError, Ref.ObjectRef<?> exception) {
            return onError.invoke(exception.element);
        }

        /** Hands the captured create-credential exception to onError. */
        public static Object b(Function1 onError, Ref.ObjectRef<?> exception) {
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
            return Unit.INSTANCE;
        });
    }

    protected static GetCredentialException getUnavailable() {
        return new GetCredentialUnsupportedException(NO_PLAY_SERVICES);
    }

    protected static CreateCredentialException createUnavailable() {
        return new CreateCredentialException(CreateCredentialException.TYPE_UNSUPPORTED, NO_PLAY_SERVICES);
    }
}
