package online.weltalin.app

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView draws nothing and drops visual state callbacks; a device's WebView calls them
 * back on the main thread once the page it has loaded is drawn. This does that part of the host.
 */
@Implements(WebView::class)
class WebViewHostShadow : ShadowWebView() {
    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        Handler(Looper.getMainLooper()).post { callback.onComplete(requestId) }
    }
}
