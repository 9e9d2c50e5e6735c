// Stand-in for androidx.credentials.GetCredentialRequest (AAR-only library): the credential options asked for.
package androidx.credentials;

/** The request's options would go to a credential provider; with none here, nothing reads them. */
public final class GetCredentialRequest {
    private GetCredentialRequest() {}

    public static final class Builder {
        public Builder addCredentialOption(CredentialOption option) {
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest();
        }
    }
}
