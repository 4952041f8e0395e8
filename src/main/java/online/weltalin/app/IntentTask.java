/*
 * Carries an activity, intent and name into a Runnable: mode 0 handles a new intent, and any other
 * mode runs background initialization with the same intent and name.
 */
package online.weltalin.app;

import android.content.Intent;

public final class IntentTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Intent intent;
    public final String name;

    public IntentTask(MainActivity activity, Intent intent, String name, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.intent = intent;
        this.name = name;
    }

    @Override
    public void run() {
        switch (mode) {
        case 0:
            MainActivity.onNewIntentHandle(activity, intent, name);
            break;
        default:
            MainActivity.runBackgroundInitialization(activity, intent, name);
            break;
        }
    }
}
