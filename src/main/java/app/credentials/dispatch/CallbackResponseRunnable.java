/*
 * Holds a callback and a CreateCredentialResponse and, when run, hands both to a static method
 * chosen by classId: CredentialProviderCreateRestoreCredentialController.i for 0 and
 * CreatePublicKeyCredentialController.s for any other value. It follows the same pattern as the
 * exception runnable, but it carries a response instead of an exception and has only two targets.
 */
package app.credentials.dispatch;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.playservices.controllers.blockstore.createrestorecredential.CredentialProviderCreateRestoreCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController;

public final class CallbackResponseRunnable implements Runnable {
    public final int classId;
    public final CredentialManagerCallback callback;
    public final CreateCredentialResponse response;

    public CallbackResponseRunnable(CredentialManagerCallback callback, CreateCredentialResponse createCredentialResponse, int classId) {
        this.classId = classId;
        this.callback = callback;
        this.response = createCredentialResponse;
    }

    @Override
    public final void run() {
        int i = this.classId;
        CreateCredentialResponse createCredentialResponse = this.response;
        CredentialManagerCallback callback = this.callback;
        switch (i) {
            case 0:
                CredentialProviderCreateRestoreCredentialController.i(callback, createCredentialResponse);
                return;
            // Any classId but 0, for example 1 or 7, reaches this branch.
            default:
                CreatePublicKeyCredentialController.s(callback, createCredentialResponse);
                return;
        }
    }
}
