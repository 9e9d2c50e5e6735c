// Stand-in for com.google.android.gms.common.internal.ClientSettings (Play services, AAR-only).
package remote;

public final class ClientSettings {
}
