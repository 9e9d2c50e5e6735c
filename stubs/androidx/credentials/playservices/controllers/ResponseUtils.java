// Stand-in for androidx.credentials.playservices.controllers.CredentialProviderBaseController's response helpers (AAR-only library): cancellation check, and results and errors posted to the callback on its executor.
package androidx.credentials.playservices.controllers;

import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;

import kotlin.Unit;
import app.adapters.CallbackRunnable;
import app.adapters.GetExceptionRunnable;
import app.adapters.GetResponseRunnable;
import kotlin.jvm.functions.Function0;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class ResponseUtils {
    private ResponseUtils() {
    }

    /** Methods are static: callers reach them through a null Companion. */
    public static final class Companion {
        private Companion() {
        }

        /** cancelOrCallbackExceptionOrResult: nothing once signal is cancelled, else onResult's value. */
        public static Object a(CancellationSignal signal, Function0 onResult) {
            if (signal != null && signal.isCanceled()) return Unit.INSTANCE;
            return onResult.invoke();
        }

        /** Play services are missing: the callback gets that error. */
        public static void b(CredentialManagerCallback callback) {
            callback.onError(CredentialProviderController.getUnavailable());
        }

        public static void c(CredentialManagerCallback callback, GetCredentialResponse response) {
            callback.onResult(response);
        }

        public static Object d(Executor executor, CredentialManagerCallback callback) {
            executor.execute(new CallbackRunnable(callback, 0));
            return Unit.INSTANCE;
        }

        public static Object e(Executor executor, CredentialManagerCallback callback, GetCredentialException exception) {
            executor.execute(new GetExceptionRunnable(callback, exception, 1));
            return Unit.INSTANCE;
        }

        public static void f(CredentialManagerCallback callback, GetCredentialException exception) {
            callback.onError(exception);
        }

        public static Object g(Executor executor, CredentialManagerCallback callback, GetCredentialResponse response) {
            executor.execute(new GetResponseRunnable(callback, response, 0));
            return Unit.INSTANCE;
        }

        public static void h(CredentialManagerCallback callback, GetCredentialException exception) {
            callback.onError(exception);
        }

        public static Object i(Executor executor, CredentialManagerCallback callback, GetCredentialException exception) {
            executor.execute(new GetExceptionRunnable(callback, exception, 0));
            return Unit.INSTANCE;
        }
    }
}
