// Stand-in for the outside type mainthread.MainThreadCallback, which no registry serves: the main-thread
// Handler callback that InstanceHolder makes with a mode and its target. It handles no message itself.
package mainthread;

import android.os.Handler;
import android.os.Message;

public final class MainThreadCallback implements Handler.Callback {
    public final int mode;
    public final Object target;

    public MainThreadCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }
}
