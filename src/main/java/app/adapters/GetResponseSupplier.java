/*
 * Captures an executor, a callback and a GetCredentialResponse. Invoke passes all three to one of
 * two static targets chosen by variant and returns that target's result, so the caller decides
 * when the call happens.
 */
package app.adapters;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.playservices.controllers.ResponseUtils;
import androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController;

import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

/**
 * Delivers a get-credential response to a callback on the given executor; the variant selects the handler.
 */
public final class GetResponseSupplier implements Function0 {
    public final int variant;

    /**
     * Nothing is validated here, and the executor is stored only to be forwarded.
     */
    public GetResponseSupplier(Executor executor, CredentialManagerCallback credentialManagerCallback, GetCredentialResponse getCredentialResponse, int variant) {
        this.variant = variant;
        this.executor = executor;
        this.callback = credentialManagerCallback;
        this.response = getCredentialResponse;
    }

    @Override
    public final Object invoke() {
        // Variant 0 uses ResponseUtils; 1 and every other value, negatives included, use
        // CredentialProviderGetRestoreCredentialController.
        switch (this.variant) {
            case 0:
                return ResponseUtils.Companion.g(this.executor, this.callback, this.response);
            default:
                return CredentialProviderGetRestoreCredentialController.h(this.executor, this.callback, this.response);
        }
    }
    public final Executor executor;
    public final CredentialManagerCallback callback;
    public final GetCredentialResponse response;
}
