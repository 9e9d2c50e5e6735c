// Stand-in for androidx.credentials.CreatePublicKeyCredentialResponse (AAR-only library): the answer to a passkey registration.
package androidx.credentials;

public final class CreatePublicKeyCredentialResponse extends CreateCredentialResponse {
}
