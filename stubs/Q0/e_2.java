// Stand-in for com.google.android.gms.auth.blockstore.restorecredential.GetRestoreCredentialRequest (minified Q0.e_2; Play services, AAR-only).
package Q0;

public final class e_2 {
}
