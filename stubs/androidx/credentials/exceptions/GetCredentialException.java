// Stand-in for androidx.credentials.exceptions.GetCredentialException (AAR-only library): a failed get-credential call, with its type.
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
    /** No credential could be offered (here: no Google account and no provider on the device). */
    public static final String TYPE_NO_CREDENTIAL = "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL";

    private final String type;

    public GetCredentialException(String type, CharSequence errorMessage) {
        super(errorMessage == null ? null : errorMessage.toString());
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
