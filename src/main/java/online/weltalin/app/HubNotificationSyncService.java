/*
 * Runs scheduled hub notification jobs. onStartJob handles the test job inline and returns false.
 * Any other job polls and dispatches on a new worker thread, then reschedules the fast sync job
 * and reports completion through jobFinished. Returning true for those jobs keeps each job open
 * until jobFinished is called.
 */
package online.weltalin.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class HubNotificationSyncService extends JobService {
    public static void runSyncJob(HubNotificationSyncService service, int jobId, JobParameters jobParameters) {
        pollAndReschedule(service, jobId, jobParameters);
    }

    private static void pollAndReschedule(HubNotificationSyncService service, int jobId, JobParameters jobParameters) {
        try {
            HubNotificationHelper hubNotificationHelper = HubNotificationHelper.INSTANCE;
            hubNotificationHelper.pollAndDispatch(service.getApplicationContext());
            // Only the fast sync job passes true for the fast sync flag; every other job passes false.
            if (jobId == HubNotificationHelper.JOB_ID_FAST) {
                hubNotificationHelper.maybeScheduleFastSyncJob(service.getApplicationContext(), true);
            } else {
                hubNotificationHelper.maybeScheduleFastSyncJob(service.getApplicationContext(), false);
            }
        } finally {
            // Runs even when polling throws, with false so the system does not retry; in that case
            // maybeScheduleFastSyncJob is skipped as well.
            service.jobFinished(jobParameters, false);
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // A null JobParameters gives ID 0 and is still handed to the worker, which later passes
        // that null to jobFinished.
        int jobId = jobParameters != null ? jobParameters.getJobId() : 0;
        // The test job only delivers a pending test notification and needs no worker thread.
        if (jobId == HubNotificationHelper.JOB_ID_TEST) {
            HubNotificationHelper.INSTANCE.dispatchPendingTestNotification(getApplicationContext(), null);
            return false;
        }
        new Thread(() -> runSyncJob(this, jobId, jobParameters), "WeltaLinHubNotifJob").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the system not to reschedule a job it stops; the worker thread is
        // not interrupted here.
        return false;
    }
}
