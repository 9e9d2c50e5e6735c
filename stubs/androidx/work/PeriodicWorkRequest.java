// Stand-in for androidx.work.PeriodicWorkRequest (WorkManager, AAR-only): work run again every interval.
package androidx.work;

import androidx.work.impl.model.WorkSpec;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {
    public PeriodicWorkRequest(Class<? extends Worker> workerClass, long repeatInterval, TimeUnit unit) {
        super(new WorkSpec(workerClass.getName()));
        b.h = unit.toMillis(repeatInterval);
    }
}
