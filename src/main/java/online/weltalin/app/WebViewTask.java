/*
 * Defers a WebView step for MainActivity through MainActivityWebViewClient: mode 0 calls
 * loadUrlIfAlive and any other mode calls startOfflineServerAndReload, each with the activity,
 * view and text as given.
 */
package online.weltalin.app;

public final class WebViewTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final android.webkit.WebView view;
    public final String text;

    public WebViewTask(MainActivity activity, android.webkit.WebView view, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
        this.text = text;
    }

@Override
    public void run() {
        switch (mode) {
        case 0:
            MainActivityWebViewClient.loadUrlIfAlive(activity, view, text);
            break;
        default:
            MainActivityWebViewClient.startOfflineServerAndReload(activity, view, text);
            break;
        }
    }
}
