/*
 * When the splash animation ends, this records it, makes sure the WebView exists, then tries to
 * dismiss the splash overlay.
 */
package online.weltalin.app

import android.graphics.drawable.Animatable2
import android.graphics.drawable.Drawable

class SplashAnimationEndCallback(
    private val activity: MainActivity
) : Animatable2.AnimationCallback() {

    override fun onAnimationEnd(drawable: Drawable?) {

        activity.launchAnimDone = true

        activity.ensureWebViewInitialized()

        activity.tryDismissSplashOverlay()
    }
}
