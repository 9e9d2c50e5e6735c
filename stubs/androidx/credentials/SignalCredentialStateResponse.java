// Stand-in for androidx.credentials.SignalCredentialStateResponse (AAR-only library): the answer to a credential-state signal.
package androidx.credentials;

public final class SignalCredentialStateResponse {
}
