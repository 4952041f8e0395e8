/*
 * Holds one web-bridge download request, its URL, file name, MIME hint and callback ID, so it can
 * run later as a Runnable. Mode 0 calls downloadAtLocationRun and any other mode calls
 * downloadDirectRun, both with the same bridge and four values.
 */
package online.weltalin.app;

public final class BridgeCallTask implements Runnable {
    public final int mode;
    public final MainActivity.WebAppInterface bridge;
    public final String url;
    public final String filename;
    public final String mimeHint;
    public final String callbackId;

    public BridgeCallTask(MainActivity.WebAppInterface bridge, String url, String filename, String mimeHint, String callbackId, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.url = url;
        this.filename = filename;
        this.mimeHint = mimeHint;
        this.callbackId = callbackId;
    }

@Override
    public void run() {
        // The callback ID is passed through untouched for the bridge method to use.
        switch (mode) {
        case 0:
            MainActivity.WebAppInterface.downloadAtLocationRun(bridge, url, filename, mimeHint, callbackId);
            break;
        default:
            MainActivity.WebAppInterface.downloadDirectRun(bridge, url, filename, mimeHint, callbackId);
            break;
        }
    }
}
