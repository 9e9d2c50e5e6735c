// Stand-in for com.google.android.gms.common.api.GoogleApi.Settings (Play services, AAR-only).
package api;

public final class ApiSettings {
}
