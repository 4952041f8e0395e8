/*
 * Receives activity results for MainActivity and routes each by mode to one result method, casting
 * the untyped result to the type that method takes.
 */
package online.weltalin.app;

import androidx.activity.result.ActivityResultCallback;

import callbacks.ResultConsumer;

import java.util.Map;

public final class ResultHandler implements ActivityResultCallback, ResultConsumer {
    public final int mode;
    public final MainActivity activity;

    public ResultHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        // Modes 0 to 2 expect an ActivityResult, 3 and 4 a Boolean, and any other mode a Map. The
        // result type must match the launcher this handler was registered with, or the cast throws
        // ClassCastException.
        switch (mode) {
        case 0:
            MainActivity.onFileChooserResult(activity, (androidx.activity.result.ActivityResult) result);
            break;
        case 1:
            MainActivity.onUnknownSourcesSettingsResult(activity, (androidx.activity.result.ActivityResult) result);
            break;
        case 2:
            MainActivity.onSaveLocationResult(activity, (androidx.activity.result.ActivityResult) result);
            break;
        case 3:
            MainActivity.onCameraPermissionResult(activity, (Boolean) result);
            break;
        case 4:
            MainActivity.onNotificationPermissionResult(activity, (Boolean) result);
            break;
        default:
            MainActivity.onLocalNetworkPermissionResult(activity, (Map) result);
            break;
        }
    }
}
