// Stand-in for androidx.work.ListenableWorker.Result.Success (WorkManager, AAR-only; minified l0.s_2).
package l0;

public final class s_2 extends t_2 {
}
