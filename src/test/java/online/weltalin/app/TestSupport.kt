package online.weltalin.app

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** Runs the main looper, without moving its clock, until the condition holds (10 s at most). */
fun waitUntil(what: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("Timed out waiting for $what")
}

/** Waits for the work queued on the app's background thread (start-up first), then runs what it posted. */
fun MainActivity.awaitBackgroundWork() {
    backgroundExecutor.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The parameters the system hands a job service for the job with this id. */
fun jobParameters(id: Int) =
    android.app.job.JobParameters(null, "", id, android.os.PersistableBundle(), android.os.Bundle(), null, 0, false, false, false, null, null, null)

/** Moves the main looper's clock on, running what falls due. */
fun advanceMainLooper(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)

class HttpResult(val code: Int, val body: String, val headers: Map<String, List<String>>)

fun http(url: String, method: String = "GET", body: ByteArray? = null, contentType: String? = null): HttpResult {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.instanceFollowRedirects = false
    conn.requestMethod = method
    if (contentType != null) conn.setRequestProperty("Content-Type", contentType)
    if (body != null) {
        conn.doOutput = true
        conn.outputStream.use { it.write(body) }
    }
    val code = conn.responseCode
    val stream = if (code >= 400) conn.errorStream else conn.inputStream
    val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
    return HttpResult(code, text, conn.headerFields.filterKeys { it != null }).also { conn.disconnect() }
}

/**
 * FileProvider keeps the roots it resolved in a static cache; Robolectric gives each test its own data
 * folder in the same process, where a device's stays put. Each test starts with an empty cache.
 */
fun clearFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
