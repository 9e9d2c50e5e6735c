/*
 * Wraps an exception, an Executor and a callback as a no-argument Kotlin function whose invoke
 * passes them to a static method chosen by classId and returns that method's result as it is. The
 * numbering matches the other dispatchers: 0 and 1 for the restore-credential create and get
 * controllers, 2 for CredentialProviderPlayServicesImpl, and anything else for
 * CreateDigitalCredentialController.
 */
package app.credentials.dispatch;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.credentials.playservices.controllers.blockstore.createrestorecredential.CredentialProviderCreateRestoreCredentialController;
import androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController;

import java.util.concurrent.Executor;

public final class ResultSupplier implements kotlin.jvm.functions.Function0 {
    public final int classId;
    public final CredentialManagerCallback callback;
    public final Exception exception;
    public final Executor executor;

    public ResultSupplier(Executor executor, CredentialManagerCallback credentialManagerCallback, Exception exc, int classId) {
        this.classId = classId;
        this.executor = executor;
        this.callback = credentialManagerCallback;
        this.exception = exc;
    }

    /**
     * This shorter form fixes classId at 2; its parameters start with the exception, while the
     * four-argument constructor starts with the executor, so the two are not interchangeable by
     * position.
     */
    public ResultSupplier(Exception exc, Executor executor, CredentialManagerCallback credentialManagerCallback) {
        this.classId = 2;
        this.exception = exc;
        this.executor = executor;
        this.callback = credentialManagerCallback;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                return CredentialProviderCreateRestoreCredentialController.e(this.exception, this.executor, this.callback);
            case 1:
                return CredentialProviderGetRestoreCredentialController.c(this.exception, this.executor, this.callback);
            case 2:
                CredentialManagerCallback credentialManagerCallback = this.callback;
                return CredentialProviderPlayServicesImpl.$r8$lambda$I96JcpYfaG8OJdM_2J7UmFIJHiE(this.exception, this.executor, credentialManagerCallback);
            // Reached by every classId except 0, 1 and 2.
            default:
                return CreateDigitalCredentialController.m(this.exception, this.executor, this.callback);
        }
    }
}
