/*
 * Defers a call that takes an executor and a callback: invoke picks one of eleven static targets
 * by variant and returns whatever that target returns. Both values are set once in the constructor
 * and read on every invoke, so repeated invocations repeat the same call.
 */
package app.adapters;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.credentials.playservices.controllers.ResponseUtils;
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.getcredential.GetCredentialController;

import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

/**
 * Supplies a result for a callback on the given executor; the variant selects the handler.
 */
public final class CredentialSupplier implements Function0 {
    /**
     * 0 goes to ResponseUtils, 1 to 7 go to CredentialProviderPlayServicesImpl, 8 and 9 go to
     * CreatePublicKeyCredentialController, and anything else goes to GetCredentialController.
     */
    public final int variant;

    /**
     * Nothing is validated, and this class uses the executor to run nothing; it only forwards it.
     */
    public CredentialSupplier(Executor executor, CredentialManagerCallback credentialManagerCallback, int variant) {
        this.variant = variant;
        this.executor = executor;
        this.callback = credentialManagerCallback;
    }

    @Override
    public final Object invoke() {
        // Example: variant 9 returns the result of CreatePublicKeyCredentialController.w, while
        // 10, 42 or -3 all land in the default branch.
        switch (this.variant) {
            case 0:
                return ResponseUtils.Companion.d(this.executor, this.callback);
            case 1:
                return CredentialProviderPlayServicesImpl.$r8$lambda$xrkLPQ171M9o_LLsi3Kz8A_1kSE(this.executor, this.callback);
            case 2:
                return CredentialProviderPlayServicesImpl.$r8$lambda$xgrl6ZZEG6yNGAU_HQNbfaxXN8I(this.executor, this.callback);
            case 3:
                return CredentialProviderPlayServicesImpl.$r8$lambda$deaEx7cFJz8WB4dww9fPUSax2YE(this.executor, this.callback);
            case 4:
                return CredentialProviderPlayServicesImpl.$r8$lambda$VsxIaY9CMEklHrOXk5cdkiRsqcE(this.executor, this.callback);
            case 5:
                return CredentialProviderPlayServicesImpl.$r8$lambda$mCecmz7sSDa7vQZdPoDQHAX0H3U(this.executor, this.callback);
            case 6:
                return CredentialProviderPlayServicesImpl.$r8$lambda$o_KQtBV8bzJ_YUpu54q6ta2QxDQ(this.executor, this.callback);
            case 7:
                return CredentialProviderPlayServicesImpl.$r8$lambda$NFvwqGaQl8vK3ul8X_0RI454oIM(this.executor, this.callback);
            case 8:
                return CreatePublicKeyCredentialController.x(this.executor, this.callback);
            case 9:
                return CreatePublicKeyCredentialController.w(this.executor, this.callback);
            default:
                return GetCredentialController.f(this.executor, this.callback);
        }
    }
    public final Executor executor;
    public final CredentialManagerCallback callback;
}
