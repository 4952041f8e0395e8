package online.weltalin.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

public final class HubNotificationSyncService extends JobService {
    public static void runSyncJob(HubNotificationSyncService service, int jobId, JobParameters jobParameters) {
        pollAndReschedule(service, jobId, jobParameters);
    }

    /**
     * The finally block calls jobFinished even when polling throws, so the job is always closed;
     * false asks the system not to reschedule it.
     */
    private static void pollAndReschedule(HubNotificationSyncService service, int jobId, JobParameters jobParameters) {
        try {
            HubNotificationHelper hubNotificationHelper = HubNotificationHelper.INSTANCE;
            Context context = service.getApplicationContext();
            hubNotificationHelper.pollAndDispatch(context);
            // Only job 7402 passes true for the fast sync flag; every other id passes false.
            if (jobId == 7402) {
                Context fastSyncContext = service.getApplicationContext();
                hubNotificationHelper.maybeScheduleFastSyncJob(fastSyncContext, true);
            } else {
                Context fastSyncContext = service.getApplicationContext();
                hubNotificationHelper.maybeScheduleFastSyncJob(fastSyncContext, false);
            }
        } finally {
            service.jobFinished(jobParameters, false);
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Missing parameters map to id 0, which takes the worker-thread path.
        int n = jobParameters != null ? jobParameters.getJobId() : 0;
        // Job 7403 only delivers a pending test notification and needs no worker thread.
        if (n == 7403) {
            HubNotificationHelper hubNotificationHelper = HubNotificationHelper.INSTANCE;
            Context context = getApplicationContext();
            hubNotificationHelper.dispatchPendingTestNotification(context, null);
            return false;
        }
        // Returning true keeps the job open until the worker thread calls jobFinished.
        new Thread(() -> runSyncJob(this, n, jobParameters), "WeltaLinHubNotifJob").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }
}
