package online.weltalin.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewHostShadow::class])
class MainActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The server singleton outlives the activity, so it is stopped here; otherwise the next test
     * would find port 8080 still served by the previous test's server.
     */
    @After
    fun stopServer() = WeltaLinServer.stopSingleton()

    /**
     * `setup()` runs the activity through create, start and resume. The server start is queued on
     * the background executor, so the test waits for that queue and the main-looper posts it
     * causes before it looks at anything.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { it.get().awaitBackgroundWork() }

    private fun webViewOf(activity: MainActivity) = activity.findViewById<WebView>(R.id.webView)

    /**
     * Loads are requested from background work, so this polls the shadow's last loaded URL instead
     * of checking it once. Callers pass the exact string the activity loads, for example the home
     * page without a trailing slash.
     */
    private fun waitForLoad(activity: MainActivity, url: String) =
        waitUntil("load of $url") { shadowOf(webViewOf(activity)).lastLoadedUrl == url }

    private fun file(name: String, text: String): Uri = Uri.fromFile(File(folder.root, name).apply { writeText(text) })

    @Test
    fun startServesTheHomePageLoadsItAndDismissesTheSplashOnceItHasFinished() {
        val activity = launch().get()
        val webView = webViewOf(activity)
        waitForLoad(activity, "http://127.0.0.1:8080")
        val home = http("http://127.0.0.1:8080/")
        assertEquals(200, home.code)
        assertTrue(home.body.contains("WeltaLin"))
        // Unknown paths reach the server's 404 branch; they do not fall back to the home page.
        assertEquals(404, http("http://127.0.0.1:8080/nothing-here").code)

        val overlay = activity.findViewById<View>(R.id.splashOverlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        // Robolectric never finishes a page load by itself, so the test calls the client's
        // `onPageFinished` directly, as a device's WebView would.
        shadowOf(webView).webViewClient.onPageFinished(webView, "http://127.0.0.1:8080/")
        // One second after the page has finished, the overlay is gone.
        advanceMainLooper(1000)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun splashGoesAtTheFallbackWhenThePageNeverFinishes() {
        val activity = launch().get()
        waitForLoad(activity, "http://127.0.0.1:8080")
        val overlay = activity.findViewById<View>(R.id.splashOverlay)
        // With no `onPageFinished` at all, the overlay is still up at 4000 ms and gone by 5200 ms,
        // so a fallback timer hides it somewhere between the two.
        advanceMainLooper(4000)
        assertEquals(View.VISIBLE, overlay.visibility)
        advanceMainLooper(1200)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun openPathLoadsThatPathAtStartAndOnANewIntent() {
        val start = Intent(Intent.ACTION_MAIN).putExtra(MainActivity.EXTRA_OPEN_PATH, "/community.html")
        val controller = launch(start)
        val activity = controller.get()
        waitForLoad(activity, "http://127.0.0.1:8080/community.html")

        // `newIntent` delivers the extra to the running activity, which loads the new path in the
        // same WebView.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN_PATH, "/features.html"))
        waitForLoad(activity, "http://127.0.0.1:8080/features.html")
    }

    @Test
    fun openPathWithoutALeadingSlashLoadsTheHomePage() {
        val activity = launch(Intent().putExtra(MainActivity.EXTRA_OPEN_PATH, "community.html")).get()
        // A path without its leading slash is ignored and the plain home URL is loaded.
        waitForLoad(activity, "http://127.0.0.1:8080")
    }

    @Test
    fun aSharedFileAndTextOpenTheirSharedSessionPage() {
        // 1536 bytes is 1536 / 1024 = 1.5 KB, the size the shared-session page is expected to show
        // next to the file name.
        val share = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, file("notes.txt", "x".repeat(1536)))
            .putExtra(Intent.EXTRA_TEXT, "Lab notes for Friday")
            .putExtra(Intent.EXTRA_SUBJECT, "Physics")
        val activity = launch(share).get()
        val bridge = shadowOf(webViewOf(activity)).getJavascriptInterface("AndroidBridge") as MainActivity.WebAppInterface
        // The session id is produced on the background thread, so the test polls the bridge until
        // it is non-empty.
        waitUntil("share session") { bridge.peekPendingShareSession().isNotEmpty() }
        val sessionId = bridge.peekPendingShareSession()
        waitForLoad(activity, "http://127.0.0.1:8080/?shared_session=$sessionId")

        val page = http("http://127.0.0.1:8080/?shared_session=$sessionId").body
        assertTrue(page.contains("Physics"))
        assertTrue(page.contains("Lab notes for Friday"))
        assertTrue(page.contains("notes.txt") && page.contains("1.5 KB"))

        // Clearing with the matching id leaves the bridge reporting the empty string again.
        bridge.clearPendingShareSession(sessionId)
        assertEquals("", bridge.peekPendingShareSession())
    }

    @Test
    fun severalSharedFilesOnANewIntentAreListedTogether() {
        val controller = launch()
        val activity = controller.get()
        waitForLoad(activity, "http://127.0.0.1:8080")
        // Points at a file inside the app's own `filesDir`, mixed in with two readable outside
        // files.
        val private = Uri.fromFile(File(activity.filesDir, "private.txt").apply { writeText("token") })
        val share = Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(file("a.txt", "alpha"), file("b.txt", "beta"), private))
        controller.newIntent(share)
        val webView = webViewOf(activity)
        waitUntil("share session load") { shadowOf(webView).lastLoadedUrl.contains("shared_session=") }
        val page = http(shadowOf(webView).lastLoadedUrl).body
        assertTrue(page.contains("<li>a.txt") && page.contains("<li>b.txt"))
        // The page names the rejected file in an HTML-escaped notice and leaves it out of the
        // `<li>` list.
        assertTrue(page.contains("did not provide read access to &quot;private.txt&quot;") && !page.contains("<li>private.txt"))
    }

    @Test
    fun anUnknownSharedSessionShowsTheHomePageWithANotice() {
        launch()
        // Only the server matters here, so the test waits for it to be alive instead of waiting
        // for a page load.
        waitUntil("server") { WeltaLinServer.isServerAlive() }
        val page = http("http://127.0.0.1:8080/?shared_session=nope").body
        assertTrue(page.contains("expired or does not exist"))
    }

    @Test
    fun pullToRefreshRestartsAStoppedServerAndReloads() {
        val activity = launch().get()
        waitForLoad(activity, "http://127.0.0.1:8080")
        WeltaLinServer.stopSingleton()
        assertFalse(WeltaLinServer.isServerAlive())

        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh listener is held in a private field of `SwipeRefreshLayout`, so the test
        // reads it by reflection and calls it, as a swipe gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipeRefresh) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        // The refresh restarts the stopped server and then calls `reload` exactly once; the HTTP
        // 200 that follows shows the server is serving again.
        waitUntil("reload") { shadowOf(webViewOf(activity)).reloadInvocations == 1 }
        assertEquals(200, http("http://127.0.0.1:8080/").code)
    }

    @Test
    fun backGoesBackInTheWebViewWhenItCan() {
        val activity = launch().get()
        waitForLoad(activity, "http://127.0.0.1:8080")
        val webView = shadowOf(webViewOf(activity))
        // Back follows the WebView history while it can go back. Once it cannot, the same press
        // finishes the activity.
        webView.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        webView.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
