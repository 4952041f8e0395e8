package online.weltalin.app;

import actions.StoreAction;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class RetryTask implements Runnable {
    public final int mode;
    public final Object activity;
    public final Object state;
    public final int attempt;
    public final Object callback;

    /**
     * Field types depend on mode. Mode 0 expects MainActivity, String and String; other modes
     * expect UploadRunner, UploadTarget and Runnable.
     */
    public RetryTask(Object activity, Object state, int attempt, Object callback, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.state = state;
        this.attempt = attempt;
        this.callback = callback;
    }

@Override
    public void run() {
        switch (mode) {
        case 0:
            MainActivity.notifyWebAppUpdateStateOnUi((MainActivity) activity, (String) state, attempt, (String) callback);
            break;
        default:
            runtime.UploadTarget retryState = (runtime.UploadTarget) state;
            int currentAttempt = attempt;
            Runnable callback2 = (Runnable) callback;
            scheduling.UploadRunner controller = (scheduling.UploadRunner) activity;
            synchronization.Guard retryExecutor = controller.guard;
            try {
                storage.LocalStore networkManager = controller.localStore;
                // StoreAction 8 runs under the guard before the connectivity check. A
                // GuardException here skips the upload and goes to rescheduling.
                StoreAction networkCommand = new StoreAction(8, networkManager);
                ((storage.StoreGuard) retryExecutor).runGuarded(networkCommand);
                ConnectivityManager connectivityManager = (ConnectivityManager) controller.context.getSystemService("connectivity");
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // Without a connected network the attempt is handed back to the guard instead of run now.
                if (networkInfo == null || !networkInfo.isConnected()) {
                    scheduling.RescheduleAction retryAttempt = new scheduling.RescheduleAction(controller, retryState, currentAttempt);
                    ((storage.StoreGuard) retryExecutor).runGuarded(retryAttempt);
                    return;
                }
                controller.runUpload(retryState, currentAttempt);
            } catch (synchronization.GuardException e) {
                // The guarded calls and runUpload can all land here. The attempt is rescheduled
                // one higher, so attempt 2 is retried as attempt 3.
                controller.retryScheduler.schedule(retryState, currentAttempt + 1, false);
            } finally {
                // The callback runs on every path, including the early return without a network
                // and after rescheduling.
                callback2.run();
            }
            break;
        }
    }
}
