// Stand-in for the outside type scheduling.UploadRunner, which no registry serves: the upload runner
// that RetryTask drives. The upload itself belongs to the outside library; none is rebuilt here.
package scheduling;

import android.content.Context;
import runtime.UploadTarget;
import storage.LocalStore;
import synchronization.Guard;

public abstract class UploadRunner {
    public interface RetryScheduler {
        void schedule(UploadTarget target, int attempt, boolean immediate);
    }

    public Guard guard;
    public LocalStore localStore;
    public Context context;
    public RetryScheduler retryScheduler;

    public abstract void runUpload(UploadTarget target, int attempt);
}
