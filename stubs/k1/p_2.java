// Stand-in for the Play-services identity-credentials form of a get-credential request (minified k1.p_2; Play services, AAR-only).
package k1;

public final class p_2 {
}
