// Stand-in for the outside type actions.StoreAction, which no registry serves: one numbered operation on
// the local store, run under its guard (RetryTask runs operation 8). No operation is known here: it
// does nothing.
package actions;

import storage.LocalStore;

public final class StoreAction implements Runnable {
    public final int operation;
    public final LocalStore store;

    public StoreAction(int operation, LocalStore store) {
        this.operation = operation;
        this.store = store;
    }

    @Override
    public void run() {}
}
