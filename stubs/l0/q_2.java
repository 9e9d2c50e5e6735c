// Stand-in for androidx.work.ListenableWorker.Result.Failure (WorkManager, AAR-only; minified name chosen here).
package l0;

public final class q_2 extends t_2 {
}
