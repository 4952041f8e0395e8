/*
 * Carries an exception into a Runnable for a toast helper on MainActivity: mode 0 shows the
 * start-file-download error, any other mode the download-URL error.
 */
package online.weltalin.app;

public final class ExceptionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Exception error;

    public ExceptionTask(MainActivity activity, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }

@Override
    public void run() {
        switch (mode) {
        case 0:
            MainActivity.showStartFileDownloadErrorToast(activity, error);
            break;
        default:
            MainActivity.showDownloadUrlErrorToast(activity, error);
            break;
        }
    }
}
