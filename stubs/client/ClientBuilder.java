// Stand-in for com.google.android.gms.common.api.Api.AbstractClientBuilder (Play services, AAR-only; merged builders told apart by variant).
package client;

public final class ClientBuilder {
    public final int variant;

    public ClientBuilder(int variant) {
        this.variant = variant;
    }
}
