// Stand-in for the Play-services identity-credentials form of a create-passkey request (minified k1.g_2; Play services, AAR-only).
package k1;

public final class g_2 {
}
