/*
 * Wraps a callback and an exception so that run() passes both, unchanged, to one of four static
 * methods on credential classes, picked by classId. The fields are final and set only in the
 * constructor, so the target and the arguments are fixed when the object is built, and every call
 * to run() forwards the same pair.
 */
package app.credentials.dispatch;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.credentials.playservices.controllers.blockstore.createrestorecredential.CredentialProviderCreateRestoreCredentialController;
import androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController;

/**
 * Runnable that hands the stored exception to a controller's error handler, chosen by classId.
 */
public final class CallbackErrorRunnable implements Runnable {

    public final int classId;
    public final CredentialManagerCallback callback;
    public final Exception exception;

    public CallbackErrorRunnable(CredentialManagerCallback callback, Exception exception, int classId) {
        this.classId = classId;
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public final void run() {
        // Selects which controller reports the error to the callback.
        switch (this.classId) {
            case 0:
                CredentialProviderCreateRestoreCredentialController.g(this.callback, this.exception);
                return;
            case 1:
                CredentialProviderGetRestoreCredentialController.i(this.callback, this.exception);
                return;
            case 2:
                CredentialProviderPlayServicesImpl.$r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I(this.callback, this.exception);
                return;
            // Every classId other than 0, 1 and 2, negatives included, ends up here in
            // CreateDigitalCredentialController.e.
            default:
                CreateDigitalCredentialController.e(this.callback, this.exception);
                return;
        }
    }
}
