/*
 * Holds an executor, a callback and a response until invoke, then forwards all three to one static
 * target chosen by variant and returns that target's result unchanged. The supplier schedules
 * nothing itself and only passes the executor along.
 */
package app.adapters;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.playservices.controllers.CredentialProviderController;
import androidx.credentials.playservices.controllers.blockstore.createrestorecredential.CredentialProviderCreateRestoreCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController;

import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

/**
 * Delivers a create-credential response to a callback; the variant selects the controller that handles it.
 */
public final class CreateResponseSupplier implements Function0 {
    public final int variant;

    /**
     * The response is stored as Object and its type is checked only in invoke, so a mismatch with
     * the variant surfaces there as a ClassCastException.
     */
    public CreateResponseSupplier(Executor executor, CredentialManagerCallback credentialManagerCallback, Object response, int variant) {
        this.variant = variant;
        this.executor = executor;
        this.callback = credentialManagerCallback;
        this.response = response;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                // Variant 0 is the only branch that forwards the response without a cast, so an
                // object of any type reaches CredentialProviderController.
                Object result = this.response;
                return CredentialProviderController.b(this.executor, this.callback, result);
            case 1:
                CreateCredentialResponse createCredentialResponse = (CreateCredentialResponse) this.response;
                return CredentialProviderCreateRestoreCredentialController.f(this.executor, this.callback, createCredentialResponse);
            default:
                // Every variant other than 0 and 1, negative ones included, expects a
                // CreatePublicKeyCredentialResponse. For example, variant 2 with some other
                // CreateCredentialResponse fails at this cast.
                CreatePublicKeyCredentialResponse createPublicKeyCredentialResponse = (CreatePublicKeyCredentialResponse) this.response;
                return CreatePublicKeyCredentialController.g(this.executor, this.callback, createPublicKeyCredentialResponse);
        }
    }
    public final Executor executor;
    public final CredentialManagerCallback callback;
    public final Object response;
}
