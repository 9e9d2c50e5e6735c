// Stand-in for com.google.android.gms.common.Feature (Play services, AAR-only): an optional service feature a client may need.
package feature;

public final class Feature {
}
