// Stand-in for com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption (AAR-only library): asks for a Google ID token for a server client id.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CredentialOption;

public final class GetSignInWithGoogleOption extends CredentialOption {
    private final String serverClientId;
    private final String nonce;

    private GetSignInWithGoogleOption(String serverClientId, String nonce) {
        super(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, requestData(serverClientId, nonce));
        this.serverClientId = serverClientId;
        this.nonce = nonce;
    }

    private static Bundle requestData(String serverClientId, String nonce) {
        Bundle bundle = new Bundle();
        bundle.putString("serverClientId", serverClientId);
        bundle.putString("nonce", nonce);
        return bundle;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public String getNonce() {
        return nonce;
    }

    public static final class Builder {
        private final String serverClientId;
        private String nonce;

        public Builder(String serverClientId) {
            this.serverClientId = serverClientId;
        }

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public GetSignInWithGoogleOption build() {
            return new GetSignInWithGoogleOption(serverClientId, nonce);
        }
    }
}
