/*
 * Defers the answer to a WebView PermissionRequest: mode 0 calls cancelPermissionRequest and any
 * other mode calls grantPermissionRequest, both with the request and activity.
 */
package online.weltalin.app;

import android.webkit.PermissionRequest;

public final class PermissionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final PermissionRequest request;

    /**
     * Argument order picks the mode: request first means grant (mode 1), activity first means
     * cancel (mode 0).
     */
    public PermissionTask(PermissionRequest request, MainActivity activity) {
        this.mode = 1;
        this.request = request;
        this.activity = activity;
    }

    public PermissionTask(MainActivity activity, PermissionRequest request) {
        this.mode = 0;
        this.activity = activity;
        this.request = request;
    }

@Override
    public void run() {
        switch (mode) {
        case 0:
            MainActivityWebChromeClient.cancelPermissionRequest(request, activity);
            break;
        default:
            MainActivityWebChromeClient.grantPermissionRequest(request, activity);
            break;
        }
    }
}
