// Stand-in for the outside type storage.StoreGuard, which no registry serves: runs work on the local
// store one piece at a time, a failure coming back as GuardException (RetryTask).
package storage;

import synchronization.Guard;
import synchronization.GuardException;

public class StoreGuard implements Guard {
    public synchronized void runGuarded(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            throw new GuardException(e);
        }
    }
}
