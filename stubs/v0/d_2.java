// Stand-in for androidx.work.impl.utils.NetworkRequestCompat (WorkManager, AAR-only; minified v0.d_2).
package v0;

import android.net.NetworkRequest;

public final class d_2 {
    /** The default: no NetworkRequest. */
    public static final d_2 b = new d_2(null);

    public final NetworkRequest a;

    public d_2(NetworkRequest request) {
        this.a = request;
    }
}
