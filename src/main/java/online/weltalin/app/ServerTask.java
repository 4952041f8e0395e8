/*
 * Runs one peer lookup as a Runnable: mode 0 probes an HTTP peer with a String payload, and any
 * other mode discovers over UDP with a LanDiscoveryTargets payload. The result reference and latch
 * pass through unchanged, so several tasks can share one of each.
 */
package online.weltalin.app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class ServerTask implements Runnable {
    public final int mode;
    public final String arg;
    public final Object payload;
    public final AtomicReference result;
    public final CountDownLatch latch;

    public ServerTask(String arg, Object payload, AtomicReference result, CountDownLatch latch, int mode) {
        this.mode = mode;
        this.arg = arg;
        this.payload = payload;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void run() {
        switch (mode) {
        case 0:
            WeltaLinServer.probeHttpPeer(arg, (String) payload, result, latch);
            break;
        default:
            WeltaLinServer.discoverOverUdp(arg, (NetworkUtils.LanDiscoveryTargets) payload, result, latch);
            break;
        }
    }
}
