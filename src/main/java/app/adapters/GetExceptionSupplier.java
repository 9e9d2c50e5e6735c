/*
 * Captures an executor, a callback and a GetCredentialException. Invoke forwards all three to one
 * of two static targets chosen by variant and returns that target's result as is.
 */
package app.adapters;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.playservices.controllers.ResponseUtils;
import androidx.credentials.playservices.controllers.identitycredentials.getdigitalcredential.CredentialProviderGetDigitalCredentialController;

import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

/**
 * Delivers a get-credential failure to a callback on the given executor; the variant selects the handler.
 */
public final class GetExceptionSupplier implements Function0 {
    public final int variant;

    /**
     * No argument is checked, and the executor is only stored and forwarded, so this class does no
     * scheduling of its own.
     */
    public GetExceptionSupplier(Executor executor, CredentialManagerCallback credentialManagerCallback, GetCredentialException getCredentialException, int variant) {
        this.variant = variant;
        this.executor = executor;
        this.callback = credentialManagerCallback;
        this.exception = getCredentialException;
    }

    @Override
    public final Object invoke() {
        // Only 0 selects ResponseUtils; 1, any larger value and any negative value go to
        // CredentialProviderGetDigitalCredentialController.
        switch (this.variant) {
            case 0:
                return ResponseUtils.Companion.i(this.executor, this.callback, this.exception);
            default:
                return CredentialProviderGetDigitalCredentialController.d(this.executor, this.callback, this.exception);
        }
    }
    public final Executor executor;
    public final CredentialManagerCallback callback;
    public final GetCredentialException exception;
}
