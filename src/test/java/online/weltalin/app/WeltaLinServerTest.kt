/*
 * Exercises the app's local HTTP server end to end under Robolectric, over real loopback HTTP on
 * port 8080. Each test builds MainActivity, waits for its background work, then takes the server
 * through getOrStart. The @After step stops that singleton after every test. Uploads go through
 * send, which builds a multipart body by hand, and sendAndGetCode, which reads the transfer code
 * from the redirect. Later requests use that code on the /t/, /download/ and /receive routes. Some
 * tests set up cases directly in server state: liveTransfer, createShareSession and expiresAt.
 */
package online.weltalin.app

import android.content.Context
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipInputStream

/** The local server's transfer, LAN and proxy routes, on the server that MainActivity starts. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewHostShadow::class])
class WeltaLinServerTest {
    private lateinit var activity: MainActivity
    private lateinit var server: WeltaLinServer
    /**
     * The port here must match the 8080 passed to getOrStart below, or every request goes to the
     * wrong place.
     */
    private val base = "http://127.0.0.1:8080"
    /** This machine's loopback, standing for the device's Wi-Fi where a peer broadcasts a code. */
    private val loopbackLan = NetworkUtils.LanDiscoveryTargets(listOf("127.0.0.1"), listOf("127.0.0.1"), emptySet())

    @Before
    fun startApp() {
        // The server is fetched only once setup() has run the activity through its lifecycle and
        // its background work has been awaited.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.awaitBackgroundWork()
        server = WeltaLinServer.getOrStart(activity.applicationContext, 8080)
    }

    @After
    fun stopServer() = WeltaLinServer.stopSingleton()

    /**
     * Fields come first, then each file as a part named "files", then the closing boundary.
     * Contents are strings encoded as UTF-8, so only text payloads can be sent. A pair of empty
     * strings gives a part with filename="", which the no-file test relies on.
     */
    private fun send(vararg files: Pair<String, String>, fields: Map<String, String> = emptyMap()): HttpResult {
        val boundary = "----weltalin"
        val body = StringBuilder()
        fields.forEach { (name, value) ->
            body.append("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
        }
        files.forEach { (name, text) ->
            body.append("--$boundary\r\nContent-Disposition: form-data; name=\"files\"; filename=\"$name\"\r\n")
            body.append("Content-Type: application/octet-stream\r\n\r\n$text\r\n")
        }
        body.append("--$boundary--\r\n")
        return http("$base/send", "POST", body.toString().toByteArray(), "multipart/form-data; boundary=$boundary")
    }

    /**
     * A successful send must answer 303 with Location /t/<code>. The code is whatever follows that
     * prefix, with no further checks.
     */
    private fun sendAndGetCode(vararg files: Pair<String, String>): String {
        val sent = send(*files)
        assertEquals(303, sent.code)
        return sent.headers.getValue("Location").single().removePrefix("/t/")
    }

    @Test
    fun sentFilesGetATransferPageWithTheirDownloadsAndTheFriendToast() {
        // The total is 2048 bytes of "x" plus the 3 bytes of "a,b", which is 2051. The page later
        // shows those 2048 bytes as "2.0 KB".
        val code = sendAndGetCode("résumé 2.txt" to "x".repeat(2048), "lab.csv" to "a,b")
        val record = server.liveTransfer(code)!!
        assertEquals(2048L + 3, record.totalSize)
        assertTrue(record.directUrl.endsWith(":8080/t/$code"))

        // An upper-case route and a lower-cased code still return the page, so both path and code
        // must match without regard to case.
        val page = http("$base/T/${code.lowercase()}").body
        assertTrue(page.contains(code) && page.contains(record.directUrl))
        assertTrue(page.contains("résumé 2.txt") && page.contains("2.0 KB") && page.contains("lab.csv"))
        assertTrue(page.contains("/download/$code/zip"))
        assertFalse("the home page lists no codes", http("$base/").body.contains(code))

        assertEquals("a,b", http("$base/download/$code/1").body)
        val file = http("$base/download/$code/0")
        // In the RFC 5987 filename* form, each é becomes its UTF-8 bytes %C3%A9 and the space
        // becomes %20.
        assertTrue(file.headers.getValue("Content-Disposition").single().endsWith("filename*=UTF-8''r%C3%A9sum%C3%A9%202.txt"))
        // The toast shows up asynchronously after the download, so it is polled rather than
        // asserted at once.
        waitUntil("friend toast") { ShadowToast.getTextOfLatestToast() == "Friend downloading: résumé 2.txt" }
    }

    @Test
    fun theZipHoldsEveryFileOfTheTransferUnderDistinctNames() {
        // Two files share the name image.jpg. The map below is keyed by entry name, so if the zip
        // reused a name, one value would overwrite the other and the sorted list would not hold
        // all three.
        val code = sendAndGetCode("résumé.txt" to "alpha", "image.jpg" to "one", "image.jpg" to "two")
        val zip = java.net.URL("$base/download/$code/zip").openStream().use { it.readBytes() }
        val entries = mutableMapOf<String, String>()
        ZipInputStream(ByteArrayInputStream(zip)).use { stream ->
            while (true) {
                val entry = stream.nextEntry ?: break
                entries[entry.name] = stream.readBytes().toString(Charsets.UTF_8)
            }
        }
        assertEquals("alpha", entries["résumé.txt"])
        assertEquals(listOf("alpha", "one", "two"), entries.values.sorted())
    }

    @Test
    fun aSendWithNoFileChosenSaysSoAndCreatesNothing() {
        // This counts the entries under filesDir/transfers. A folder that doesn't exist gives
        // null, which counts as 0.
        fun liveTransfers() = File(activity.filesDir, "transfers").list()?.size ?: 0
        val before = liveTransfers()
        val sent = send("" to "")
        assertEquals(400, sent.code)
        assertTrue(sent.body.contains("No Files Chosen"))
        assertEquals(before, liveTransfers())
    }

    @Test
    fun aTransferPastItsLifetimeIsGoneWithItsFiles() {
        val code = sendAndGetCode("old.txt" to "old")
        val record = server.liveTransfer(code)!!
        val stored = File(File(activity.filesDir, "transfers"), record.id)
        assertTrue(stored.exists())
        // This moves the expiry 1 ms into the past. The asserts below show that expiry is enforced
        // when the code is next requested: both routes answer 404, and by then the stored folder
        // has been removed.
        record.expiresAt = System.currentTimeMillis() - 1
        assertEquals(404, http("$base/t/$code").code)
        assertEquals(404, http("$base/download/$code/0").code)
        assertFalse(stored.exists())
    }

    @Test
    fun receivingACodeOpensItHereAndAsksForOneWhenEmpty() {
        val code = sendAndGetCode("x.txt" to "x")
        // A lower-case code still redirects to the upper-case /t/ path.
        val held = http("$base/receive?code=${code.lowercase()}")
        assertEquals("/t/$code", held.headers.getValue("Location").single())
        assertTrue(http("$base/receive?code=").body.contains("Type the code"))
    }

    @Test
    fun aPeerFindsAHeldCodeOverHttpAndUdpAndAnUnheldOneNowhere() {
        val code = sendAndGetCode("x.txt" to "x")
        // Mode 0 gets a single host string and mode 1 gets the LAN targets; the test name says
        // these are the HTTP and UDP lookups. run() executes on the test thread, so the latch must
        // already be at zero when it returns.
        for (mode in 0..1) {
            val found = AtomicReference<String?>()
            val latch = CountDownLatch(1)
            ServerTask(code, if (mode == 0) "127.0.0.1" else loopbackLan, found, latch, mode).run()
            assertEquals(0L, latch.count)
            assertEquals("http://127.0.0.1:8080", found.get())
        }
        // Both modes share one reference for the unknown code, so the assert below checks that
        // neither of them set it.
        val none = AtomicReference<String?>()
        ServerTask("NOPE99", loopbackLan, none, CountDownLatch(1), 1).run()
        ServerTask("NOPE99", "127.0.0.1", none, CountDownLatch(1), 0).run()
        assertNull(none.get())
    }

    @Test
    fun sharedSessionFilesAreSentOfflineFromItsPage() {
        val shared = File(activity.cacheDir, "photo.jpg").apply { writeText("jpeg") }
        val id = server.createShareSession(listOf(ShareSessionFile("photo.jpg", "image/jpeg", shared)), "", "", emptyList())!!
        assertTrue(http("$base/?shared_session=$id").body.contains("Send These Files Offline"))
        // The send carries only the shared_session field and no file parts. The download of file 0
        // shows that the server took the session's file instead.
        val sent = send(fields = mapOf("shared_session" to id))
        val code = sent.headers.getValue("Location").single().removePrefix("/t/")
        assertEquals("jpeg", http("$base/download/$code/0").body)
    }

    @Test
    fun theOnlineProxyForwardsTheRequestAndStreamsTheAnswer() {
        // Port 0 lets the OS choose a free port, which is read back through online.address.port.
        val online = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        online.createContext("/") { exchange ->
            val seen = listOf(
                exchange.requestMethod,
                exchange.requestURI.toString(),
                exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestHeaders.getFirst("Cookie"),
                exchange.requestHeaders.getFirst("Content-Type"),
                exchange.requestBody.readBytes().toString(Charsets.UTF_8),
            ).joinToString("|").toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/x-echo")
            // The upstream returns an absolute Location pointing at itself. The assert below
            // expects the proxy to rewrite it to /online-proxy/home.
            exchange.responseHeaders.add("Location", "http://127.0.0.1:${exchange.localAddress.port}/home")
            exchange.responseHeaders.add("Set-Cookie", "sid=xyz; Path=/")
            exchange.responseHeaders.add("Set-Cookie", "theme=dark")
            // Status 418 is an error code, so HttpURLConnection gives the body only through
            // errorStream, as read below.
            exchange.sendResponseHeaders(418, seen.size.toLong())
            exchange.responseBody.use { it.write(seen) }
        }
        online.start()
        val prefs = activity.getSharedPreferences(HubNotificationHelper.PREFS_NAME, Context.MODE_PRIVATE)
        try {
            // commit() writes the preference synchronously, so the online base is stored before
            // the proxied request is made.
            prefs.edit().putString(HubNotificationHelper.KEY_ONLINE_BASE, "http://127.0.0.1:${online.address.port}").commit()
            // The encoded %20 and %26 must reach the upstream undecoded, which the echoed URI
            // below checks.
            val conn = java.net.URL("$base/online-proxy/api/My%20Lab%20Report.pdf?x=a%26b").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer t0k")
            conn.setRequestProperty("Cookie", "s=1")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.outputStream.use { it.write("{\"a\":1}".toByteArray()) }
            assertEquals(418, conn.responseCode)
            assertEquals("text/x-echo", conn.contentType)
            assertEquals("/online-proxy/home", conn.getHeaderField("Location"))
            // Both Set-Cookie headers must come through as separate values, not merged into one.
            assertEquals(setOf("sid=xyz; Path=/", "theme=dark"), conn.headerFields["Set-Cookie"]?.toSet())
            assertEquals("POST|/api/My%20Lab%20Report.pdf?x=a%26b|Bearer t0k|s=1|application/json|{\"a\":1}", conn.errorStream.readBytes().toString(Charsets.UTF_8))
        } finally {
            online.stop(0)
        }
        // Once the upstream is stopped, the proxy must answer 502 instead of failing the
        // connection.
        assertEquals(502, http("$base/online-proxy/api/files").code)
    }
}
