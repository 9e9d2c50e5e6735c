// Stand-in for com.google.android.gms.common.api.Api (Play services, AAR-only): an API's name, client builder and client key.
package apidef;

import api.ClientKey;
import client.ClientBuilder;

public final class Api {
    public final String name;
    public final ClientBuilder builder;
    public final ClientKey key;

    public Api(String name, ClientBuilder builder, ClientKey key) {
        this.name = name;
        this.builder = builder;
        this.key = key;
    }
}
