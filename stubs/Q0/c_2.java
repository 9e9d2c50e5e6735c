// Stand-in for com.google.android.gms.auth.blockstore.restorecredential.CreateRestoreCredentialRequest (minified Q0.c_2; Play services, AAR-only).
package Q0;

public final class c_2 {
}
