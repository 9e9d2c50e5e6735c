// Stand-in for androidx.work.impl.background.systemjob.SystemJobService (AAR-only library): the JobService component jobs are built for; work runs through the WorkManager stand-in (l0.D_2), so a job here has nothing to do.
package androidx.work.impl.background.systemjob;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class SystemJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
