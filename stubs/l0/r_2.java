// Stand-in for androidx.work.ListenableWorker.Result.Retry (WorkManager, AAR-only; minified l0.r_2).
package l0;

public final class r_2 extends t_2 {
}
