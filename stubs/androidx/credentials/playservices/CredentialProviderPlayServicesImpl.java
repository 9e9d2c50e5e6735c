// Stand-in for androidx.credentials.playservices.CredentialProviderPlayServicesImpl (AAR-only library; its lambda bodies under their compiled names): Play services are not on this device, so each call's callback gets an error.
package androidx.credentials.playservices;

import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.playservices.controllers.ResponseUtils;

import java.util.concurrent.Executor;

import kotlin.Unit;
import app.adapters.CallbackRunnable;
import app.credentials.dispatch.CallbackErrorRunnable;
import app.credentials.dispatch.ResultSupplier;

/**
 * Every request path here ends in an unsupported-credential error handed to the callback, either
 * directly or posted on the given executor, unlike the library class, which passes requests to its
 * Play-services controllers when those services are available.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class CredentialProviderPlayServicesImpl {
    private static final String NO_PLAY_SERVICES = "Google Play services are not available on this device";

    // This private constructor means the stub cannot be built from outside, unlike the library
    // class, whose public constructor takes a Context.
    private CredentialProviderPlayServicesImpl() {
    }

    private static void unavailable(CredentialManagerCallback callback) {
        callback.onError(new GetCredentialUnsupportedException(NO_PLAY_SERVICES));
    }

    private static Object post(Executor executor, CredentialManagerCallback callback, int variant) {
        executor.execute(new CallbackRunnable(callback, variant));
        return Unit.INSTANCE;
    }

    // Callback bodies (CallbackRunnable variants 2 to 9).
    public static void $r8$lambda$e26_TJ45BetGQtJZIcAQ5s9rm3c(CredentialManagerCallback callback) {
        unavailable(callback);
    }

    public static void $r8$lambda$v2_cK85gsZZQw32xnN1qU13GbKQ(CredentialManagerCallback callback) {
        unavailable(callback);
    }

    public static void $r8$lambda$eKxW_gs1lUPICybr1syVFaQsVp0(CredentialManagerCallback callback) {
        unavailable(callback);
    }

    public static void $r8$lambda$Qhj5bSmYMsKY2IK3G30xvMhtcXQ(CredentialManagerCallback callback) {
        unavailable(callback);
    }

    public static void $r8$lambda$hCjUIdJpkFZZ_R4jPEVDfW9xTXk(CredentialManagerCallback callback) {
        unavailable(callback);
    }

    public static void $r8$lambda$v5kLi_w59Ybz8Cu6DmJc3hm3YW4(CredentialManagerCallback callback) {
        unavailable(callback);
    }

    public static void $r8$lambda$ZmeORH0b9a1FJ17DY04w0WU6DDE(CredentialManagerCallback callback) {
        unavailable(callback);
    }

    public static void $r8$lambda$27hAKj8hhFiHQnNA1lTKsiG_Oxw(CredentialManagerCallback callback) {
        unavailable(callback);
    }

    // The same errors posted on the executor (CredentialSupplier variants 1 to 7).
    public static Object $r8$lambda$xrkLPQ171M9o_LLsi3Kz8A_1kSE(Executor executor, CredentialManagerCallback callback) {
        return post(executor, callback, 2);
    }

    public static Object $r8$lambda$xgrl6ZZEG6yNGAU_HQNbfaxXN8I(Executor executor, CredentialManagerCallback callback) {
        return post(executor, callback, 3);
    }

    public static Object $r8$lambda$deaEx7cFJz8WB4dww9fPUSax2YE(Executor executor, CredentialManagerCallback callback) {
        return post(executor, callback, 4);
    }

    public static Object $r8$lambda$VsxIaY9CMEklHrOXk5cdkiRsqcE(Executor executor, CredentialManagerCallback callback) {
        return post(executor, callback, 5);
    }

    public static Object $r8$lambda$mCecmz7sSDa7vQZdPoDQHAX0H3U(Executor executor, CredentialManagerCallback callback) {
        return post(executor, callback, 6);
    }

    public static Object $r8$lambda$o_KQtBV8bzJ_YUpu54q6ta2QxDQ(Executor executor, CredentialManagerCallback callback) {
        return post(executor, callback, 7);
    }

    public static Object $r8$lambda$NFvwqGaQl8vK3ul8X_0RI454oIM(Executor executor, CredentialManagerCallback callback) {
        return post(executor, callback, 8);
    }

    // A failed call's exception: reported unless cancelled (ErrorDispatcher 2), posted (ResultSupplier 2), delivered (CallbackErrorRunnable 2).
    public static Object $r8$lambda$Z8tlc7Lp2cNhbHTy0dCxp0FF7rQ(CancellationSignal signal, Executor executor, CredentialManagerCallback callback, Exception exception) {
        return ResponseUtils.Companion.a(signal, new ResultSupplier(exception, executor, callback));
    }

    public static Object $r8$lambda$I96JcpYfaG8OJdM_2J7UmFIJHiE(Exception exception, Executor executor, CredentialManagerCallback callback) {
        executor.execute(new CallbackErrorRunnable(callback, exception, 2));
        return Unit.INSTANCE;
    }

    public static void $r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I(CredentialManagerCallback callback, Exception exception) {
        callback.onError(exception);
    }
}
