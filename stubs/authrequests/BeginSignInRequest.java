// Stand-in for com.google.android.gms.auth.api.identity.BeginSignInRequest (Play services, AAR-only).
package authrequests;

public final class BeginSignInRequest {
}
