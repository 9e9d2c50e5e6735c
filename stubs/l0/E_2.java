// Stand-in for androidx.work.WorkRequest.Builder (WorkManager, AAR-only; minified l0.E_2).
package l0;

import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.impl.model.WorkSpec;

import java.util.concurrent.TimeUnit;

public abstract class E_2 {
    public final WorkSpec c;

    protected E_2(Class<? extends Worker> workerClass) {
        // Unlike WorkManager, no random id or class-name tag is made.
        this.c = new WorkSpec(workerClass.getName());
    }

    /** setInitialDelay. */
    public E_2 d(long duration, TimeUnit unit) {
        c.g = unit.toMillis(duration);
        return this;
    }

    /** build. */
    public abstract WorkRequest a();
}
