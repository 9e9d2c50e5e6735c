// Stand-in for androidx.credentials.exceptions.CreateCredentialException (AAR-only library): a failed create-credential call, with its type.
package androidx.credentials.exceptions;

public class CreateCredentialException extends Exception {
    /** CreateCredentialUnknownException's type. */
    public static final String TYPE_UNKNOWN = "android.credentials.CreateCredentialException.TYPE_UNKNOWN";
    /** CreateCredentialUnsupportedException's type. */
    public static final String TYPE_UNSUPPORTED = "androidx.credentials.TYPE_CREATE_CREDENTIAL_UNSUPPORTED_EXCEPTION";

    private final String type;

    public CreateCredentialException(String type, CharSequence errorMessage) {
        super(errorMessage == null ? null : errorMessage.toString());
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
