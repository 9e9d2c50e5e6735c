// Stand-in for androidx.credentials.exceptions.GetCredentialUnknownException (AAR-only library): a get-credential call failed for an unknown reason.
package androidx.credentials.exceptions;

public final class GetCredentialUnknownException extends GetCredentialException {
    public static final String TYPE = "android.credentials.GetCredentialException.TYPE_UNKNOWN";

    public GetCredentialUnknownException(CharSequence errorMessage) {
        super(TYPE, errorMessage);
    }
}
