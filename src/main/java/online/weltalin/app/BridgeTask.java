/*
 * Wraps one of nine actions on a WebAppInterface as a Runnable; the mode chosen at construction
 * selects which static WebAppInterface helper run() calls, passing the bridge as the only
 * argument.
 */
package online.weltalin.app;

public final class BridgeTask implements Runnable {
    public final int mode;
    public final MainActivity.WebAppInterface bridge;

    /**
     * Mode and bridge are fixed for the task's life, so running one instance again always repeats
     * the same action.
     */
    public BridgeTask(MainActivity.WebAppInterface bridge, int mode) {
        this.mode = mode;
        this.bridge = bridge;
    }

@Override
    public void run() {
        switch (mode) {
        case 0:
            MainActivity.WebAppInterface.clearAuthSessionRun(bridge);
            break;
        case 1:
            MainActivity.WebAppInterface.openUnknownSourcesSettings(bridge);
            break;
        case 2:
            MainActivity.WebAppInterface.syncHubWatchConfigRun(bridge);
            break;
        case 3:
            MainActivity.WebAppInterface.showShareFilesToast(bridge);
            break;
        case 4:
            MainActivity.WebAppInterface.showPreparingFilesToast(bridge);
            break;
        case 5:
            MainActivity.WebAppInterface.notifyUiReadyRun(bridge);
            break;
        case 6:
            MainActivity.WebAppInterface.openAppPermissionSettingsRun(bridge);
            break;
        case 7:
            MainActivity.WebAppInterface.saveAuthSessionRun(bridge);
            break;
        // Mode 8, as well as any value outside 0 to 7, requests notification permission.
        default:
            MainActivity.WebAppInterface.requestNotificationPermissionRun(bridge);
            break;
        }
    }
}
