/*
 * Routes a dialog button click to a settings action picked by mode; the dialog and the pressed
 * button index are passed through unchanged.
 */
package online.weltalin.app;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Typed as Object because its class depends on mode: modes 0 to 2 cast it to MainActivity and
     * every other mode to WebAppInterface, so a mismatch throws ClassCastException on click.
     */
    public final Object target;

    public DialogClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0:
            MainActivity.openNotificationSettings((MainActivity) target, dialog, which);
            break;
        case 1:
            MainActivity.openLocalNetworkSettings((MainActivity) target, dialog, which);
            break;
        case 2:
            MainActivity.openCameraPermissionSettings((MainActivity) target, dialog, which);
            break;
        default:
            MainActivity.WebAppInterface.openNotificationSettingsFromWeb((MainActivity.WebAppInterface) target, dialog, which);
            break;
        }
    }
}
