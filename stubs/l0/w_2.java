// Stand-in for androidx.work.OneTimeWorkRequest.Builder (WorkManager, AAR-only; minified l0.w_2).
package l0;

import androidx.work.WorkRequest;
import androidx.work.Worker;

public final class w_2 extends E_2 {
    public w_2(Class<? extends Worker> workerClass) {
        super(workerClass);
    }

    @Override
    public WorkRequest a() {
        return new x_2(c);
    }
}
