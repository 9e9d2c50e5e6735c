// Stand-in for androidx.credentials.CredentialManagerCallback (AAR-only library): result or error of a credential call.
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);

    void onError(E e);
}
