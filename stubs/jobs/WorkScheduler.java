// Stand-in for androidx.work.WorkManager under the name jobs.WorkScheduler: the same scheduler as l0.D_2.
package jobs;

import android.content.Context;

import l0.D_2;

public final class WorkScheduler {
    private WorkScheduler() {}

    public static D_2 getInstance(Context ctx) {
        return D_2.i(ctx);
    }
}
