/*
 * Captures a callback and a GetCredentialResponse so that run can hand both to one of two static
 * targets chosen by variant; nothing is returned.
 */
package app.adapters;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.playservices.controllers.ResponseUtils;
import androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController;

/**
 * Hands a get-credential response to a callback; the variant selects the handler.
 */
public final class GetResponseRunnable implements Runnable {
    public final int variant;

    /**
     * The response is not checked for null and is passed through unchanged.
     */
    public GetResponseRunnable(CredentialManagerCallback credentialManagerCallback, GetCredentialResponse getCredentialResponse, int variant) {
        this.variant = variant;
        this.callback = credentialManagerCallback;
        this.response = getCredentialResponse;
    }

    @Override
    public final void run() {
        // Only 0 routes to ResponseUtils; every other value, such as 1 or -1, routes to
        // CredentialProviderGetRestoreCredentialController.
        switch (this.variant) {
            case 0:
                ResponseUtils.Companion.c(this.callback, this.response);
                return;
            default:
                CredentialProviderGetRestoreCredentialController.d(this.callback, this.response);
                return;
        }
    }
    public final CredentialManagerCallback callback;
    public final GetCredentialResponse response;
}
