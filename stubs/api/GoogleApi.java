// Stand-in for com.google.android.gms.common.api.GoogleApi (Play services, AAR-only): an API bound to the application context; Play services are not here, so it is never connected.
package api;

import android.content.Context;

import apidef.Api;

public class GoogleApi {
    public final Context context;
    public final Api api;
    public final ApiOptions options;
    public final ApiSettings settings;

    public GoogleApi(Context context, Api api, ApiOptions options, ApiSettings settings) {
        this.context = context.getApplicationContext();
        this.api = api;
        this.options = options;
        this.settings = settings;
    }
}
