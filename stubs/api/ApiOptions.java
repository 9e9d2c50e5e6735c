// Stand-in for com.google.android.gms.common.api.Api.ApiOptions (Play services, AAR-only).
package api;

public interface ApiOptions {
}
