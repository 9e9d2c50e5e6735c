// Stand-in for com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption (AAR-only library): asks for a Google ID token for a server client id.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetSignInWithGoogleOption extends CredentialOption {
    private GetSignInWithGoogleOption() {}

    /** The client id and nonce would go to Google's service, which is not here. */
    public static final class Builder {
        public Builder(String serverClientId) {
        }

        public Builder setNonce(String nonce) {
            return this;
        }

        public GetSignInWithGoogleOption build() {
            return new GetSignInWithGoogleOption();
        }
    }
}
