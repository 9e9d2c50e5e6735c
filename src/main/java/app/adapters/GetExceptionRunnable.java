/*
 * Captures a callback and a GetCredentialException so that run can pass both to one of three
 * static targets picked by variant. Any value the target returns is dropped.
 */
package app.adapters;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.playservices.controllers.ResponseUtils;
import androidx.credentials.playservices.controllers.identitycredentials.getdigitalcredential.CredentialProviderGetDigitalCredentialController;

/**
 * Hands a get-credential failure to a callback; the variant selects the handler.
 */
public final class GetExceptionRunnable implements Runnable {
    public final int variant;

    /**
     * The exception is stored as given; a null one is not rejected and reaches the target
     * unchanged.
     */
    public GetExceptionRunnable(CredentialManagerCallback credentialManagerCallback, GetCredentialException getCredentialException, int variant) {
        this.variant = variant;
        this.callback = credentialManagerCallback;
        this.exception = getCredentialException;
    }

    @Override
    public final void run() {
        // 0 and 1 both go to ResponseUtils.Companion but to different methods, while 2 and every
        // other value, negatives included, go to CredentialProviderGetDigitalCredentialController.
        switch (this.variant) {
            case 0:
                ResponseUtils.Companion.h(this.callback, this.exception);
                return;
            case 1:
                ResponseUtils.Companion.f(this.callback, this.exception);
                return;
            default:
                CredentialProviderGetDigitalCredentialController.e(this.callback, this.exception);
                return;
        }
    }
    public final CredentialManagerCallback callback;
    public final GetCredentialException exception;
}
