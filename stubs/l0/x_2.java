// Stand-in for androidx.work.OneTimeWorkRequest (WorkManager, AAR-only; minified l0.x_2).
package l0;

import androidx.work.WorkRequest;
import androidx.work.impl.model.WorkSpec;

public final class x_2 extends WorkRequest {
    public x_2(WorkSpec spec) {
        super(spec);
    }
}
