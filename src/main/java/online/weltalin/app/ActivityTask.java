/*
 * Carries a MainActivity and one string argument into a Runnable; the mode picks which activity
 * action receives the string, with modes 0 to 3 calling static helpers.
 */
package online.weltalin.app;

public final class ActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String arg;

    public ActivityTask(MainActivity activity, String arg, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (mode) {
        case 0:
            MainActivity.showSavedToDownloadsToast(activity, arg);
            break;
        case 1:
            MainActivity.loadUrlIfWebReady(activity, arg);
            break;
        case 2:
            MainActivity.showDownloadUrlSavedToast(activity, arg);
            break;
        case 3:
            MainActivity.loadUrlOnNewIntent(activity, arg);
            break;
        // Every mode other than 0 to 3 calls the instance method loadUrlOnNewIntentPath on the
        // activity itself.
        default:
            activity.loadUrlOnNewIntentPath(arg);
            break;
        }
    }
}
