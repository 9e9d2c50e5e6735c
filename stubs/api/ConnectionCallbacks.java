// Stand-in for com.google.android.gms.common.api.internal.ConnectionCallbacks (Play services, AAR-only).
package api;

public interface ConnectionCallbacks {
}
