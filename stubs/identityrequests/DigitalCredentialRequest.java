// Stand-in for the Play-services identity-credentials form of a get-digital-credential request (Play services, AAR-only; short name).
package identityrequests;

public final class DigitalCredentialRequest {
}
