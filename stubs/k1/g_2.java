// Stand-in for com.google.android.gms.identitycredentials.CreateCredentialRequest (minified k1.g_2; Play services, AAR-only).
package k1;

public final class g_2 {
}
