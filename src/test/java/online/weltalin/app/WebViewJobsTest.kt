package online.weltalin.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

/** The page's jobs in the WebView, through MainActivity's own clients, bridge and launchers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewHostShadow::class])
class WebViewJobsTest {
    /** The device's MediaStore, as far as downloads use it: rows in Downloads and their files. */
    class DownloadsProvider : ContentProvider() {
        /**
         * Rows are keyed by the id `insert` returns, so tests read them back with `getValue(1)`,
         * `getValue(2)` and so on, in insert order.
         */
        val rows = HashMap<Long, ContentValues>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Ids count up from 1 with each insert, so the first download is row 1 and its file is
            // `media-1`.
            val id = rows.size + 1L
            rows[id] = ContentValues(values)
            return ContentUris.withAppendedId(uri, id)
        }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            // Merges into the stored row, so a row always holds the last value written for each
            // column, including one first set at insert.
            rows[ContentUris.parseId(uri)]?.putAll(values)
            return 1
        }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
        /**
         * Opens the cache file that belongs to the id in the URI, so the bytes the app writes can
         * be read back through `fileOf`.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(fileOf(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))
        fun fileOf(id: Long) = File(context!!.cacheDir, "media-$id")
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }

    /**
     * A minimal request for calling `shouldOverrideUrlLoading` and `shouldInterceptRequest`
     * directly. It defaults to a main-frame GET made with a gesture.
     */
    private class Request(private val url: String, private val mainFrame: Boolean = true) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Only the description varies between tests; the error code is a fixed -1.
     */
    private class Error(private val text: String) : WebResourceError() {
        override fun getErrorCode() = -1
        override fun getDescription(): CharSequence = text
    }

    /**
     * Records whether the client called `grant` or `deny`. It stays null while the client is still
     * waiting for a permission answer.
     */
    private class Capture(private val origin: String, private val wanted: Array<String>) : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = wanted
        override fun grant(resources: Array<out String>?) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    /**
     * Gives the file chooser a mode, accept types and a capture flag; `MODE_OPEN_MULTIPLE` is
     * chosen only when `multiple` is true.
     */
    private class Params(private val multiple: Boolean, private val accept: Array<String>, private val capture: Boolean = false) :
        WebChromeClient.FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = accept
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /**
     * Counts its calls so tests can tell that a callback was answered exactly once, and keeps the
     * last value, which may be null.
     */
    private class Answer : ValueCallback<Array<Uri>> {
        var calls = 0
        var value: Array<Uri>? = null
        override fun onReceiveValue(uris: Array<Uri>?) { calls++; value = uris }
    }

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var online: HttpServer
    private lateinit var base: String
    /**
     * Set by the `/files/` handler from the request's Cookie header, so a test can check which
     * cookie a download sent.
     */
    private var cookieSeen: String? = null

    private val shadowWebView get() = shadowOf(webView)
    private val bridge get() = shadowWebView.getJavascriptInterface("AndroidBridge") as MainActivity.WebAppInterface
    private val pageEvents get() = Shadow.extract<WebViewHostShadow>(webView).scripts

    @Before
    fun start() {
        clearFileProviderRoots()
        // Port 0 lets the system choose a free port; `base` is built from the port actually bound.
        online = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        online.createContext("/files/") { exchange ->
            cookieSeen = exchange.requestHeaders.getFirst("Cookie")
            val bytes = "lab data".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/octet-stream")
            if (exchange.requestURI.query == "cd=1") {
                // Only the `cd=1` query adds this header. It gives the name as UTF-8 in the
                // `filename*` form, and the test expects it to come out as `résumé.pdf`.
                exchange.responseHeaders.add("Content-Disposition", "attachment; filename*=UTF-8''r%C3%A9sum%C3%A9.pdf")
            }
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // Redirects to a `/files/` route, so following it reaches the cookie-recording handler.
        online.createContext("/moved") { it.responseHeaders.add("Location", "/files/notes.bin"); it.sendResponseHeaders(302, -1); it.close() }
        online.createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
        online.start()
        base = "http://127.0.0.1:${online.address.port}"
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webView)
        // Waits for the start-up work queued on the background thread, such as starting the local
        // server, and then runs what it posted.
        activity.awaitBackgroundWork()
    }

    @After
    fun stop() {
        online.stop(0)
        WeltaLinServer.stopSingleton()
    }

    private fun nextStarted(): Intent {
        // Some starts are posted from background work, so this polls until an intent is queued and
        // then takes it off the queue.
        waitUntil("an activity start") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    private fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Answers every permission in the last request with the same result, as the system does
        // when a dialog is accepted or refused.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    @Test
    fun siteLinksLoadLocallyAndOtherLinksOpenApps() {
        val client = shadowWebView.webViewClient
        // Links on the site's own host are rewritten to the same path and query on the local
        // server, and the client consumes them.
        assertTrue(client.shouldOverrideUrlLoading(webView, Request("https://site.example/community.html?tab=2")))
        assertEquals("http://127.0.0.1:8080/community.html?tab=2", shadowWebView.lastLoadedUrl)
        // The `www` host and a LAN address return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, Request("https://www.site.example/blog/1")))
        assertFalse(client.shouldOverrideUrlLoading(webView, Request("http://192.168.1.20:8080/t/ABC")))
        // Other web hosts are consumed and handed to another app as a VIEW-style intent carrying
        // the URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, Request("https://news.example/story")))
        assertEquals("https://news.example/story", nextStarted().dataString)
        assertFalse(client.shouldOverrideUrlLoading(webView, Request("http://127.0.0.1:8080/download/ABC/0?inline=1")))

        assertTrue(client.shouldOverrideUrlLoading(webView, Request("mailto:help@lab.example")))
        assertEquals("mailto:help@lab.example", nextStarted().dataString)
        client.shouldOverrideUrlLoading(webView, Request("intent://scan/#Intent;scheme=zxing;component=com.other/.Secret;end"))
        val browsable = nextStarted()
        assertTrue(browsable.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(browsable.component)
        client.shouldOverrideUrlLoading(webView, Request("weltalin://open-app-settings"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)

        // From here on, Robolectric only starts activities that something resolves. Phone and
        // messaging links then fall back to toasts, and an unresolvable web link is still
        // consumed.
        shadowOf(context).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, Request("tel:123")))
        assertEquals("No phone app available for this link", ShadowToast.getTextOfLatestToast())
        assertTrue(client.shouldOverrideUrlLoading(webView, Request("whatsapp://send?text=hi")))
        assertEquals("WhatsApp not installed", ShadowToast.getTextOfLatestToast())
        assertTrue(client.shouldOverrideUrlLoading(webView, Request("https://news.example/story")))

        // A `/download/` path on another server is consumed and starts a download, which the toast
        // announces.
        assertTrue(client.shouldOverrideUrlLoading(webView, Request("$base/download/notes.bin")))
        assertEquals("Downloading notes.bin...", ShadowToast.getTextOfLatestToast())

        // Requests to this script host are answered with an empty JavaScript body and never reach
        // the network. Other subresources return null and load normally.
        val ad = client.shouldInterceptRequest(webView, Request("https://pagead2.googlesyndication.com/tag.js", false))!!
        assertEquals("application/javascript", ad.mimeType)
        assertEquals(-1, ad.data.read())
        assertNull(client.shouldInterceptRequest(webView, Request("$base/app.js", false)))
    }

    @Test
    fun aLocalFailureRestartsTheServerOnceThenTheErrorPageShows() {
        val client = shadowWebView.webViewClient
        // With the server stopped, the first connection failure for a local URL restarts it on the
        // background thread and then reloads the failed URL after a short delay.
        WeltaLinServer.stopSingleton()
        client.onReceivedError(webView, Request("http://127.0.0.1:8080/t/ABC"), Error("net::ERR_CONNECTION_REFUSED"))
        activity.awaitBackgroundWork()
        assertTrue(WeltaLinServer.isServerAlive())
        advanceMainLooper(300)
        assertEquals("http://127.0.0.1:8080/t/ABC", shadowWebView.lastLoadedUrl)

        // The next failure on the local host shows the built-in error page. Its Retry link carries
        // the failed URL HTML-escaped, and it has no settings link.
        client.onReceivedError(webView, Request("http://127.0.0.1:8080/x?a=\"<b>&"), Error("net::ERR_FAILED"))
        val page = shadowWebView.lastLoadDataWithBaseURL
        assertEquals("http://127.0.0.1:8080/", page.baseUrl)
        assertTrue(page.data.contains("href=\"http://127.0.0.1:8080/x?a=&quot;&lt;b&gt;&amp;\">Retry"))
        assertFalse(page.data.contains("Open App Permissions"))

        // A local-network denial for a LAN address gets an error page with a settings link, and a
        // posted step asks for `NEARBY_WIFI_DEVICES`.
        client.onReceivedError(webView, Request("http://192.0.2.1:8080/t/X"), Error("net::ERR_LOCAL_NETWORK_ACCESS_DENIED"))
        assertTrue(shadowWebView.lastLoadDataWithBaseURL.data.contains("href=\"weltalin://open-app-settings\">Open App Permissions"))
        advanceMainLooper(0)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.NEARBY_WIFI_DEVICES))
    }

    @Test
    fun theFileChooserHandsThePickedFilesToThePage() {
        val chrome = shadowWebView.webChromeClient
        val first = Answer()
        assertTrue(chrome.onShowFileChooser(webView, first, Params(true, arrayOf("*/*"))))
        val second = Answer()
        // Opening a second chooser answers the first callback once, with null, so the page is not
        // left waiting.
        chrome.onShowFileChooser(webView, second, Params(true, arrayOf("*/*")))
        assertEquals(1, first.calls)
        assertNull(first.value)
        // Discards the start made by the superseded first chooser, so the next read returns the
        // second one.
        shadowOf(activity).nextStartedActivityForResult
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Without capture, the chooser offers only the picker, with no initial intents.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java))
        val picked = Intent().apply {
            clipData = ClipData.newRawUri("", Uri.parse("content://docs/1")).apply { addItem(ClipData.Item(Uri.parse("content://docs/2"))) }
        }
        // Uris from the result's ClipData go to the page in item order.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked)
        assertEquals(listOf("content://docs/1", "content://docs/2"), second.value!!.map { it.toString() })

        // With CAMERA already granted, a capture chooser adds one camera intent. That intent
        // writes to a FileProvider URI under `camera_capture`.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val photo = Answer()
        chrome.onShowFileChooser(webView, photo, Params(false, arrayOf("image/*"), capture = true))
        val cameraChooser = shadowOf(activity).nextStartedActivityForResult.intent
        val camera = cameraChooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java).toString()
        assertTrue(output.startsWith("content://online.weltalin.app.fileprovider/camera_capture/"))
        // The camera returns no data, so the page receives the output URI prepared before the
        // capture.
        shadowOf(activity).receiveResult(cameraChooser, Activity.RESULT_OK, null)
        assertEquals(output, photo.value!!.single().toString())

        val cancelled = Answer()
        chrome.onShowFileChooser(webView, cancelled, Params(false, arrayOf("*/*")))
        // A cancelled chooser answers its callback exactly once, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, cancelled.calls)
        assertNull(cancelled.value)
    }

    @Test
    fun captureIsDeniedToOtherOriginsAndWaitsForTheCameraPermission() {
        val chrome = shadowWebView.webChromeClient
        val outside = Capture("https://other.example", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        // Capture requests from origins other than the app's are denied at once.
        chrome.onPermissionRequest(outside)
        assertEquals("denied", outside.answer)
        // Audio capture from the local origin is granted without asking for any runtime
        // permission.
        val audio = Capture("http://127.0.0.1:8080", arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(audio)
        assertEquals("granted", audio.answer)

        val video = Capture("http://192.168.1.20:8080", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        // Video capture from a LAN origin stays unanswered until the CAMERA permission result
        // arrives, and a grant then grants the page's request.
        chrome.onPermissionRequest(video)
        assertNull(video.answer)
        answerPermission(true)
        assertEquals("granted", video.answer)

        val again = Capture("https://site.example", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(again)
        // Refusing the permission denies the page's request and shows a dialog. Its positive
        // button opens the app's details settings.
        answerPermission(false)
        assertEquals("denied", again.answer)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Camera Permission Needed", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
    }

    @Test
    fun aDirectDownloadLandsInDownloadsAndThePageHearsHowItWent() {
        // Registers the fake under the MediaStore authority, so the app's download inserts and
        // writes go to it.
        val media = Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY)
        CookieManager.getInstance().setCookie(base, "session=abc")
        // Starts a download through the bridge, waits for a page script containing the quoted id,
        // and returns the last such script.
        fun download(url: String, id: String): String {
            bridge.downloadDirect(url, null, null, id)
            waitUntil("download $id") { pageEvents.any { it.contains("\"$id\"") } }
            return pageEvents.last { it.contains("\"$id\"") }
        }
        // The saved name comes from the requested `/moved` path, not from the redirect target. The
        // cookie set for `base` is still sent after the redirect.
        assertTrue(download("$base/moved", "d1").contains("(\"d1\",\"success\",\"moved.bin\""))
        assertEquals("session=abc", cookieSeen)
        val row = media.rows.getValue(1)
        assertEquals("moved.bin", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // The row ends with `IS_PENDING` at 0 and the file holds the served bytes.
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals("lab data", media.fileOf(1).readText())

        // A `name` query parameter sets the saved name, and the `.txt` name gives a `text/plain`
        // MIME type. A Content-Disposition name gives `application/pdf` in the same way.
        assertTrue(download("$base/files/notes.bin?name=lab.txt", "d2").contains("\"lab.txt\""))
        assertEquals("text/plain", media.rows.getValue(2).getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertTrue(download("$base/files/x?cd=1", "d3").contains("\"résumé.pdf\""))
        assertEquals("application/pdf", media.rows.getValue(3).getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // Once an online base is stored in the preferences, a relative `/online-proxy/` path
        // downloads from that base; it lands in row 4.
        context.getSharedPreferences(HubNotificationHelper.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(HubNotificationHelper.KEY_ONLINE_BASE, base).commit()
        assertTrue(download("/online-proxy/files/report.bin", "d7").contains("(\"d7\",\"success\",\"report.bin\""))
        assertEquals("lab data", media.fileOf(4).readText())
        // Failures are reported with a fallback name and a reason: the HTTP status, an empty URL,
        // or a scheme other than http(s).
        assertTrue(download("$base/missing", "d4").contains("\"error\",\"missing.bin\",\"Server returned HTTP 404\""))
        assertTrue(download("", "d5").contains("\"error\",\"file\",\"Invalid download URL\""))
        assertTrue(download("ftp://lab.example/x", "d6").contains("\"error\",\"file\",\"Unsupported download URL\""))

        // Downloads the WebView starts itself go through the download listener and end up as a row
        // named from the Content-Disposition header.
        shadowWebView.downloadListener.onDownloadStart("$base/files/y", "", "attachment; filename=\"sheet.csv\"", "text/csv", 8)
        waitUntil("listener download") { media.rows.values.any { it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == "sheet.csv" } }
    }

    @Test
    fun aDownloadToAChosenPlaceWritesTheDocumentOrHearsTheCancel() {
        val target = File(context.cacheDir, "chosen.bin")
        // Posts a CREATE_DOCUMENT picker whose title and type come from the name and MIME
        // arguments.
        bridge.downloadAtLocation("$base/files/notes.bin", "notes.bin", "application/octet-stream", "s1")
        advanceMainLooper(0)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("notes.bin", picker.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("application/octet-stream", picker.type)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        waitUntil("saved") { pageEvents.any { it.contains("(\"s1\",\"success\"") } }
        assertEquals("lab data", target.readText())

        // Null name and MIME still open the picker, and cancelling it sends the page a `cancelled`
        // event.
        bridge.downloadAtLocation("$base/files/notes.bin", null, null, "s2")
        advanceMainLooper(0)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        waitUntil("cancel") { pageEvents.any { it.contains("(\"s2\",\"cancelled\"") } }
    }

    @Test
    fun sharedFilesGoOutThroughTheFileProviderOrFallBackToTheLink() {
        fun chooserTarget(): Intent = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        bridge.shareFilesFromJson("""[{"url":"$base/files/a","name":"a.txt","mimetype":"text/plain"},
            {"url":"$base/files/b","name":"b.csv","mimetype":"text/csv"}]""", "")
        val many = chooserTarget()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.action)
        assertEquals("text/*", many.type)
        val uris = many.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(uris.all { it.toString().startsWith("content://online.weltalin.app.fileprovider/outbound_share/") })

        bridge.shareFilesFromJson("""[{"url":"$base/files/a","name":"a.txt","mimetype":"text/plain"},
            {"url":"$base/files/c","name":"c.png","mimetype":"image/png"}]""", "")
        assertEquals("*/*", chooserTarget().type)

        // When no file can be fetched, the share falls back to plain text with a fixed heading and
        // the link passed as the second argument.
        bridge.shareFilesFromJson("""[{"url":"$base/missing","name":"gone.txt"}]""", "http://127.0.0.1:8080/t/ABC")
        val link = chooserTarget()
        assertEquals("text/plain", link.type)
        assertEquals("Download WeltaLin Shared Files\nhttp://127.0.0.1:8080/t/ABC", link.getStringExtra(Intent.EXTRA_TEXT))

        // A blank second argument and an empty third one start nothing.
        bridge.shareText("Title", " ", "")
        advanceMainLooper(0)
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun localNetworkAccessAsksTellsThePageAndOffersTheSettings() {
        // Returns false while the permission is not held. The request itself is posted and asks
        // only for `NEARBY_WIFI_DEVICES`.
        assertFalse(bridge.requestLocalNetworkAccess())
        advanceMainLooper(0)
        assertEquals(listOf(Manifest.permission.NEARBY_WIFI_DEVICES), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermission(false)
        // A refusal sends the page exactly one event with `granted:false` and shows a dialog that
        // leads to the app's settings.
        assertTrue(pageEvents.single().contains("weltalin:android-local-network-permission',{detail:{granted:false}}"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)

        bridge.requestLocalNetworkAccess()
        advanceMainLooper(0)
        answerPermission(true)
        // A grant sends the same event with `granted:true`.
        assertTrue(pageEvents.last().contains("{granted:true}"))

        bridge.openAppPermissionSettings()
        advanceMainLooper(0)
        // The settings intent names the app's package in a `package:` URI.
        assertEquals(Uri.fromParts("package", "online.weltalin.app", null), nextStarted().data)
    }
}
