// Stand-in for com.google.android.gms.identitycredentials.GetCredentialRequest (minified k1.p_2; Play services, AAR-only).
package k1;

public final class p_2 {
}
