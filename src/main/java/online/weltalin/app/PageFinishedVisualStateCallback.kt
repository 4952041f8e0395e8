/*
 * Runs the given splash-finishing action when the WebView's visual-state request completes.
 */
package online.weltalin.app

import android.webkit.WebView

class PageFinishedVisualStateCallback(
    private val finishSplash: () -> Unit
) : WebView.VisualStateCallback() {

    override fun onComplete(requestId: Long) {

        finishSplash()
    }
}
