// Stand-in for androidx.work.WorkManager (AAR-only library): getInstance gives the scheduler of l0.D_2.
package androidx.work;

import android.content.Context;

import l0.D_2;

public final class WorkManager {
    private WorkManager() {}

    public static D_2 getInstance(Context ctx) {
        return D_2.i(ctx);
    }
}
