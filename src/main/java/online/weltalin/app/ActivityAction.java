/*
 * Wraps one of fourteen activity steps as a Runnable, so it can be posted wherever a Runnable is
 * taken; the mode fixed at construction picks the step. Modes 0 to 11 call static MainActivity
 * helpers, while mode 12 and every other value call MainActivityWebViewClient helpers, each with
 * the same activity.
 */
package online.weltalin.app;

public final class ActivityAction implements Runnable {
    /**
     * Any value outside 0 to 12, negative ones included, runs the default branch,
     * setWebUiReadyAndDismiss.
     */
    public final int mode;
    public final MainActivity activity;

    public ActivityAction(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

@Override
    public void run() {
        switch (mode) {
        case 0:
            MainActivity.onCreateWebReady(activity);
            break;
        case 1:
            MainActivity.onCreateLaunchDone(activity);
            break;
        case 2:
            MainActivity.notificationSyncRun(activity);
            break;
        case 3:
            MainActivity.setupSplashAnimationEnsureWebView(activity);
            break;
        case 4:
            MainActivity.setupSplashAnimationWebView(activity);
            break;
        case 5:
            MainActivity.setupSplashAnimationFallback(activity);
            break;
        case 6:
            MainActivity.resumeOfflineServer(activity);
            break;
        case 7:
            MainActivity.hideSplashOverlayRun(activity);
            break;
        case 8:
            MainActivity.runDeferredUiAction(activity);
            break;
        case 9:
            MainActivity.dismissSplashOverlayRun(activity);
            break;
        case 10:
            MainActivity.setupSplashAnimationDone(activity);
            break;
        case 11:
            MainActivity.reloadOrStopRefresh(activity);
            break;
        case 12:
            MainActivityWebViewClient.setWebUiReadyAndDismissSplash(activity);
            break;
        default:
            MainActivityWebViewClient.setWebUiReadyAndDismiss(activity);
            break;
        }
    }
}
