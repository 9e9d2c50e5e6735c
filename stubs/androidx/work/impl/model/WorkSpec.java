// Stand-in for androidx.work.impl.model.WorkSpec (WorkManager, AAR-only): the settings of one work request.
package androidx.work.impl.model;

public final class WorkSpec {
    /** Worker class name. */
    public final String c;
    /** Initial delay, ms. */
    public long g;
    /** Repeat interval, ms (0 = one-time work). */
    public long h;
    /** Constraints (kept, not enforced by the stand-in scheduler). */
    public l0.d_2 j;

    public WorkSpec(String workerClassName) {
        this.c = workerClassName;
    }
}
