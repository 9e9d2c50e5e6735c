// Stand-in for androidx.work.WorkerParameters (WorkManager, AAR-only): what a worker gets for one run.
package androidx.work;

public final class WorkerParameters {
    /** Run attempt count: 0 on the first run, one more after every retry. */
    public final int c;

    public WorkerParameters(int runAttemptCount) {
        this.c = runAttemptCount;
    }
}
