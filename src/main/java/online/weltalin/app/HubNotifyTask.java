/*
 * Defers a call that needs a Context and one string: mode 0 runs the pending test notification,
 * mode 1 acknowledges push tokens, and any other mode shows the friend download toast.
 */
package online.weltalin.app;

import android.content.Context;

public final class HubNotifyTask implements Runnable {
    public final int mode;
    public final Context context;
    public final String arg;

    /**
     * The two-argument form always sets mode 1, the push token acknowledgement.
     */
    public HubNotifyTask(Context context, String arg) {
        this.mode = 1;
        this.arg = arg;
        this.context = context;
    }

    public HubNotifyTask(Context context, String arg, int mode) {
        this.mode = mode;
        this.context = context;
        this.arg = arg;
    }

@Override
    public void run() {
        switch (mode) {
        case 0:
            HubNotificationHelper.runPendingTestNotification(context, arg);
            break;
        case 1:
            HubNotificationHelper.ackPushTokensStatic(context, arg);
            break;
        default:
            MainActivity.showFriendDownloadToast(context, arg);
            break;
        }
    }
}
