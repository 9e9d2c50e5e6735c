// Stand-in for androidx.work.ListenableWorker.Result (WorkManager, AAR-only; minified l0.t_2).
package l0;

public abstract class t_2 {
}
