package online.weltalin.app;

/**
 * The four strings are passed on in the same order. Mode 0 downloads to a chosen location, any
 * other mode downloads directly; swapping arguments changes their meaning.
 */
public final class BridgeCallTask implements Runnable {
    public final int mode;
    public final MainActivity.WebAppInterface bridge;
    public final String arg1;
    public final String arg2;
    public final String arg3;
    public final String arg4;

    public BridgeCallTask(MainActivity.WebAppInterface bridge, String arg1, String arg2, String arg3, String arg4, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
    }

@Override
    public void run() {
        switch (mode) {
        case 0:
            MainActivity.WebAppInterface.downloadAtLocationRun(bridge, arg1, arg2, arg3, arg4);
            break;
        default:
            MainActivity.WebAppInterface.downloadDirectRun(bridge, arg1, arg2, arg3, arg4);
            break;
        }
    }
}
