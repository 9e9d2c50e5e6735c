// Stand-in for androidx.credentials.CreateCredentialResponse (AAR-only library): the answer to a create-credential call.
package androidx.credentials;

public class CreateCredentialResponse {
}
