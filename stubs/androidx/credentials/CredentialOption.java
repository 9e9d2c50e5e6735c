// Stand-in for androidx.credentials.CredentialOption (AAR-only library): one kind of credential a GetCredentialRequest asks for.
package androidx.credentials;

public abstract class CredentialOption {
}
