// Stand-in for com.google.android.gms.identitycredentials.CreateCredentialRequest's converted form (Play services, AAR-only).
package identityrequests;

public final class CredentialRequest {
}
