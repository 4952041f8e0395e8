/*
 * Serves two unrelated deferred jobs. Mode 0 forwards a state string, attempt count and callback
 * string to MainActivity. Any other mode runs one upload attempt: a store action under the guard,
 * then a network check, then either a guarded reschedule when offline or the upload itself. A
 * GuardException leads to a retry, and the finish callback runs on every path.
 */
package online.weltalin.app;

import actions.StoreAction;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import runtime.UploadTarget;
import scheduling.RescheduleAction;
import scheduling.UploadRunner;
import storage.StoreGuard;
import synchronization.Guard;
import synchronization.GuardException;

public final class RetryTask implements Runnable {
    public final int mode;
    public final Object activity;
    /**
     * Untyped because the meaning changes with mode; each branch casts the fields to its own
     * types.
     */
    public final Object state;
    public final int attempt;
    public final Object callback;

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
            UploadTarget target = (UploadTarget) state;
            Runnable onFinished = (Runnable) callback;
            UploadRunner runner = (UploadRunner) activity;
            Guard guard = runner.guard;
            try {
                ((StoreGuard) guard).runGuarded(new StoreAction(8, runner.localStore));
                ConnectivityManager connectivityManager = (ConnectivityManager) runner.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // Without a connected network the attempt is handed back to the guard instead of run now.
                if (networkInfo == null || !networkInfo.isConnected()) {
                    ((StoreGuard) guard).runGuarded(new RescheduleAction(runner, target, attempt));
                    return;
                }
                runner.runUpload(target, attempt);
            } catch (GuardException e) {
                runner.retryScheduler.schedule(target, attempt + 1, false);
            } finally {
                // Also runs after the offline return, so the caller learns that each attempt has
                // ended.
                onFinished.run();
            }
            break;
        }
    }
}
