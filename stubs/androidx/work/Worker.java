// Stand-in for androidx.work.Worker / ListenableWorker (WorkManager, AAR-only): a unit of background work run by l0.D_2.
package androidx.work;

import android.content.Context;

import l0.t_2;

public abstract class Worker {
    /** The application context. */
    public final Context a;
    /** The parameters of this run (b.c = run attempt count). */
    public final WorkerParameters b;

    public Worker(Context context, WorkerParameters params) {
        this.a = context;
        this.b = params;
    }

    /** doWork: runs on the scheduler's background thread; returns l0.s_2 (success), l0.r_2 (retry) or l0.q_2 (failure). */
    public abstract t_2 c();
}
