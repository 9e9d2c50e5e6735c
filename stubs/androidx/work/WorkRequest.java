// Stand-in for androidx.work.WorkRequest (WorkManager, AAR-only): a worker class with its WorkSpec.
package androidx.work;

import androidx.work.impl.model.WorkSpec;

public abstract class WorkRequest {
    public final WorkSpec b;

    protected WorkRequest(WorkSpec spec) {
        this.b = spec;
    }
}
