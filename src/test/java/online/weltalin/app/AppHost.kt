package online.weltalin.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command: runs the app in its host, Robolectric, and does the host's part and no
 * more. It launches MainActivity as the launcher does (with -Dhost.openPath, an open_path extra), sets
 * online_base from -Dhost.onlineBase, keeps the main looper running for -Dhost.seconds (600 by
 * default) so the app serves http://127.0.0.1:8080 (its LAN being this machine's loopback), and prints what a device would show: toasts,
 * posted notifications and the URLs the WebView loads. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewHostShadow::class])
class AppHost {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        System.getProperty("host.onlineBase")?.let { base ->
            context.getSharedPreferences(HubNotificationHelper.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(HubNotificationHelper.KEY_ONLINE_BASE, base).commit()
        }
        // This machine's loopback stands for the device's Wi-Fi when a code is looked for on the LAN.
        WeltaLinServer.lanTargets = { NetworkUtils.LanDiscoveryTargets(listOf("127.0.0.1"), listOf("127.0.0.1"), emptySet()) }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("host.openPath")?.let { launch.putExtra(MainActivity.EXTRA_OPEN_PATH, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

        val deadline = System.currentTimeMillis() + System.getProperty("host.seconds", "600").toLong() * 1000
        var lastUrl: String? = null
        var toasts = 0
        var shownNotifications = 0
        println("[host] MainActivity started; the app serves http://127.0.0.1:8080 until ${java.util.Date(deadline)}")
        while (System.currentTimeMillis() < deadline) {
            advanceMainLooper(100)
            val url = webView.lastLoadedUrl
            if (url != null && url != lastUrl) {
                lastUrl = url
                println("[host] WebView loads $url")
                // A device's WebView reports each page finished once it has loaded it.
                webView.webViewClient.onPageFinished(activity.findViewById(R.id.webView), url)
            }
            val shown = ShadowToast.shownToastCount()
            if (shown > toasts) {
                toasts = shown
                println("[host] Toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            val posted = notifications.allNotifications
            posted.drop(shownNotifications).forEach {
                println("[host] Notification: ${it.extras.getCharSequence("android.title")} - ${it.extras.getCharSequence("android.text")}")
            }
            shownNotifications = posted.size
            Thread.sleep(100)
        }
        WeltaLinServer.stopSingleton()
    }
}
