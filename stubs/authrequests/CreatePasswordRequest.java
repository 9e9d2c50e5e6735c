// Stand-in for com.google.android.gms.auth.api.identity.SavePasswordRequest (Play services, AAR-only).
package authrequests;

public final class CreatePasswordRequest {
}
