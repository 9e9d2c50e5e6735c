/*
 * Implements y1.d_2's g(Exception) by forwarding the exception, together with the
 * CancellationSignal, Executor and callback given at construction, to a static method on one of
 * four classes picked by classId. Nothing here catches or changes the exception; the chosen method
 * receives it exactly as it was passed in.
 */
package app.credentials.dispatch;

import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.credentials.playservices.controllers.blockstore.createrestorecredential.CredentialProviderCreateRestoreCredentialController;
import androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController;

import java.util.concurrent.Executor;

public final class ErrorDispatcher implements y1.d_2 {
    public final CredentialManagerCallback callback;
    public final CancellationSignal cancellationSignal;
    public final Executor executor;
    public final int classId;

    public ErrorDispatcher(CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback credentialManagerCallback, int classId) {
        this.classId = classId;
        this.cancellationSignal = cancellationSignal;
        this.executor = executor;
        this.callback = credentialManagerCallback;
    }

    @Override
    public final void g(Exception exc) {
        int i = this.classId;
        CredentialManagerCallback credentialManagerCallback = this.callback;
        // 0 and 1 select the restore-credential create and get controllers, 2 selects
        // CredentialProviderPlayServicesImpl, and any other value, even a negative one, selects
        // CreateDigitalCredentialController.
        switch (i) {
            case 0:
                // All four targets take the arguments in the same order: the signal, then the
                // executor, then the callback, then the exception.
                CredentialProviderCreateRestoreCredentialController.k(cancellationSignal, this.executor, credentialManagerCallback, exc);
                return;
            case 1:
                CredentialProviderGetRestoreCredentialController.j(cancellationSignal, this.executor, credentialManagerCallback, exc);
                return;
            case 2:
                CredentialProviderPlayServicesImpl.$r8$lambda$Z8tlc7Lp2cNhbHTy0dCxp0FF7rQ(cancellationSignal, this.executor, credentialManagerCallback, exc);
                return;
            default:
                CreateDigitalCredentialController.g(cancellationSignal, this.executor, credentialManagerCallback, exc);
                return;
        }
    }
}
