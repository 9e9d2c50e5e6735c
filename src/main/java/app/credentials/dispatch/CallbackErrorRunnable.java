package app.credentials.dispatch;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.credentials.playservices.controllers.blockstore.createrestorecredential.CredentialProviderCreateRestoreCredentialController;
import androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController;

/**
 * Runnable that hands the stored exception to a controller's error handler, chosen by windowFlags.
 */
public final class CallbackErrorRunnable implements Runnable {

    public final int windowFlags;
    public final CredentialManagerCallback runnable;
    public final Exception windowManager;

    public CallbackErrorRunnable(CredentialManagerCallback callback, Exception exception, int i) {
        this.windowFlags = i;
        this.runnable = callback;
        this.windowManager = exception;
    }

    @Override
    public final void run() {
        // Selects which controller reports the error to the callback.
        switch (this.windowFlags) {
            // Any value other than 0, 1 or 2 falls through to the digital credential controller,
            // so a new handler needs its own case before default.
            case 0:
                CredentialProviderCreateRestoreCredentialController.g(this.runnable, this.windowManager);
                return;
            case 1:
                CredentialProviderGetRestoreCredentialController.i(this.runnable, this.windowManager);
                return;
            case 2:
                CredentialProviderPlayServicesImpl.$r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I(this.runnable, this.windowManager);
                return;
            default:
                CreateDigitalCredentialController.e(this.runnable, this.windowManager);
                return;
        }
    }
}
