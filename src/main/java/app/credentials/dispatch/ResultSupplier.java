package app.credentials.dispatch;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.credentials.playservices.controllers.blockstore.createrestorecredential.CredentialProviderCreateRestoreCredentialController;
import androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController;

import java.util.concurrent.Executor;

/**
 * No-argument function that hands the stored exception, executor and callback to a controller
 * chosen by classId and returns that controller's result.
 */
public final class ResultSupplier implements kotlin.jvm.functions.Function0 {
    public final int classId;
    public final CredentialManagerCallback callback;
    public final Exception windowManager;
    public final Executor windowFlags;

    public ResultSupplier(Executor executor, CredentialManagerCallback credentialManagerCallback, Exception exc, int i) {
        this.classId = i;
        this.windowFlags = executor;
        this.callback = credentialManagerCallback;
        this.windowManager = exc;
    }

    /**
     * This constructor always sets classId 2, routing to the Play Services provider; the other
     * constructor takes the id explicitly.
     */
    public ResultSupplier(Exception exc, Executor executor, CredentialManagerCallback credentialManagerCallback) {
        this.classId = 2;
        this.windowManager = exc;
        this.windowFlags = executor;
        this.callback = credentialManagerCallback;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                return CredentialProviderCreateRestoreCredentialController.e(this.windowManager, this.windowFlags, this.callback);
            case 1:
                return CredentialProviderGetRestoreCredentialController.c(this.windowManager, this.windowFlags, this.callback);
            case 2:
                CredentialManagerCallback credentialManagerCallback = this.callback;
                Executor executor = this.windowFlags;
                return CredentialProviderPlayServicesImpl.$r8$lambda$I96JcpYfaG8OJdM_2J7UmFIJHiE(this.windowManager, executor, credentialManagerCallback);
            // Any classId other than 0, 1 or 2 reaches the digital credential controller.
            default:
                return CreateDigitalCredentialController.m(this.windowManager, this.windowFlags, this.callback);
        }
    }
}
