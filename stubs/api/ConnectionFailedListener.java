// Stand-in for com.google.android.gms.common.api.internal.OnConnectionFailedListener (Play services, AAR-only).
package api;

public interface ConnectionFailedListener {
}
