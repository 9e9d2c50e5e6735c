// Stand-in for com.google.android.gms.common.internal.BaseGmsClient (minified a_2; Play services, AAR-only): a client of a Play-services service; there is no such service here, so it never connects.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import api.ConnectionCallbacks;
import api.ConnectionFailedListener;
import feature.Feature;
import remote.ClientSettings;

public abstract class a_2 {
    public final Context context;
    public final Looper looper;
    public final int id;
    public final ClientSettings clientSettings;
    public final ConnectionCallbacks connectionCallbacks;
    public final ConnectionFailedListener connectionFailedListener;

    public a_2(Context context, Looper looper, int id, ClientSettings clientSettings,
            ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.looper = looper;
        this.id = id;
        this.clientSettings = clientSettings;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    /** getMinApkVersion. */
    public abstract int b();

    /** createServiceInterface. */
    public abstract IInterface c(IBinder binder);

    /** getApiFeatures. */
    public abstract Feature[] f();

    /** getServiceDescriptor. */
    public abstract String j();

    /** getStartServiceAction. */
    public abstract String k();

    /** usesClientTelemetry. */
    public abstract boolean o();
}
