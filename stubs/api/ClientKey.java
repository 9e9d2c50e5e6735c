// Stand-in for com.google.android.gms.common.api.Api.ClientKey (Play services, AAR-only): identifies the client of one API.
package api;

public final class ClientKey {
}
