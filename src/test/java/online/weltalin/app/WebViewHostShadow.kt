package online.weltalin.app

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView draws nothing and drops visual state callbacks; a device's WebView calls them
 * back on the main thread once the page it has loaded is drawn. This does that part of the host, and
 * keeps every script the app hands the page (its events), where Robolectric keeps only the last.
 */
@Implements(WebView::class)
class WebViewHostShadow : ShadowWebView() {
    val scripts = java.util.concurrent.CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        Handler(Looper.getMainLooper()).post { callback.onComplete(requestId) }
    }
}
