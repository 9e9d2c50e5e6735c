// Stand-in for androidx.credentials.exceptions.GetCredentialUnsupportedException (AAR-only library): the device cannot serve a get-credential call.
package androidx.credentials.exceptions;

public final class GetCredentialUnsupportedException extends GetCredentialException {
    public static final String TYPE = "androidx.credentials.TYPE_GET_CREDENTIAL_UNSUPPORTED_EXCEPTION";

    public GetCredentialUnsupportedException(CharSequence errorMessage) {
        super(TYPE, errorMessage);
    }
}
