// Stand-in for com.google.android.gms.identitycredentials.GetCredentialRequest for digital credentials (Play services, AAR-only).
package identityrequests;

public final class DigitalCredentialRequest {
}
