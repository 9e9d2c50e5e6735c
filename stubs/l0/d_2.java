// Stand-in for androidx.work.Constraints (WorkManager, AAR-only; minified l0.d_2): kept on the WorkSpec, not enforced.
package l0;

import java.util.Set;

public final class d_2 {
    public final v0.d_2 a;
    /** Network type, unboxed enum: 1 not required, 2 connected, 3 unmetered, ... */
    public final int b;
    public final boolean c, d, e, f;
    public final long g, h;
    public final Set i;

    public d_2(v0.d_2 networkRequest, int networkType, boolean requiresCharging, boolean requiresDeviceIdle,
            boolean requiresBatteryNotLow, boolean requiresStorageNotLow, long contentTriggerUpdateDelayMillis,
            long contentTriggerMaxDelayMillis, Set contentUriTriggers) {
        this.a = networkRequest;
        this.b = networkType;
        this.c = requiresCharging;
        this.d = requiresDeviceIdle;
        this.e = requiresBatteryNotLow;
        this.f = requiresStorageNotLow;
        this.g = contentTriggerUpdateDelayMillis;
        this.h = contentTriggerMaxDelayMillis;
        this.i = contentUriTriggers;
    }
}
