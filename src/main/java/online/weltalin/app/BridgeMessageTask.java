/*
 * Defers one of two bridge share actions until run: mode 0 calls shareTextRun and any other mode
 * calls shareFilesFromJsonRun, each with text, bridge and payload.
 */
package online.weltalin.app;

public final class BridgeMessageTask implements Runnable {
    public final int mode;
    public final String text;
    public final MainActivity.WebAppInterface bridge;
    public final String payload;

    /**
     * Only argument order separates the constructors: text first gives mode 1, bridge first gives
     * mode 0, so swapping the first two arguments changes the action.
     */
    public BridgeMessageTask(String text, MainActivity.WebAppInterface bridge, String payload) {
        this.mode = 1;
        this.text = text;
        this.bridge = bridge;
        this.payload = payload;
    }

    public BridgeMessageTask(MainActivity.WebAppInterface bridge, String text, String payload) {
        this.mode = 0;
        this.bridge = bridge;
        this.text = text;
        this.payload = payload;
    }

@Override
    public void run() {
        switch (mode) {
        case 0:
            MainActivity.WebAppInterface.shareTextRun(text, bridge, payload);
            break;
        default:
            MainActivity.WebAppInterface.shareFilesFromJsonRun(text, bridge, payload);
            break;
        }
    }
}
