package online.weltalin.app

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import hub.OnlineHubStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The README's start command: runs the app in its host, Robolectric, and does the host's part and no
 * more. It starts the online hub's stand-in on 127.0.0.1 (-Dhost.hubPort, 8090 by default, serving
 * -Dhost.hubFolder) and points online_base at it (or at -Dhost.onlineBase), launches MainActivity as
 * the launcher does (with -Dhost.openPath, an open_path extra), keeps the main looper running for
 * -Dhost.seconds (600 by default) so the app serves http://127.0.0.1:8080, runs the jobs the app
 * schedules when they fall due, and prints what a device would show: toasts, notifications, the URLs
 * the WebView loads, the events handed to the page and the screens started. The user allows notifications and app installs. What the online page would call on the
 * bridge: -Dhost.authToken (saveAuthSession), -Dhost.deviceKey (syncHubWatchConfig with a watch),
 * -Dhost.installUpdate=/download/WeltaLin.apk (startAppUpdateInstall). Not a test: surefire runs it only
 * when named.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewHostShadow::class])
class AppHost {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val hubFolder = File(System.getProperty("host.hubFolder", "target/hub-downloads")).apply { mkdirs() }
        val hub = OnlineHubStandIn(System.getProperty("host.hubPort", "8090").toInt(), hubFolder).apply { start() }
        val onlineBase = System.getProperty("host.onlineBase") ?: hub.baseUrl
        context.getSharedPreferences(HubNotificationHelper.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(HubNotificationHelper.KEY_ONLINE_BASE, onlineBase).commit()
        println("[host] Online hub stand-in on ${hub.baseUrl}, serving ${hubFolder.absolutePath} under /download/; online base $onlineBase")

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("host.openPath")?.let { launch.putExtra(MainActivity.EXTRA_OPEN_PATH, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val webViewView = activity.findViewById<WebView>(R.id.webView)
        val webView = Shadow.extract<WebViewHostShadow>(webViewView)
        val bridge = webView.getJavascriptInterface("AndroidBridge") as MainActivity.WebAppInterface
        System.getProperty("host.authToken")?.let { bridge.saveAuthSession(it, "") }
        System.getProperty("host.deviceKey")?.let { bridge.syncHubWatchConfig(it, true) }
        System.getProperty("host.installUpdate")?.let { bridge.startAppUpdateInstall(it, "") }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val scheduler = context.getSystemService(JobScheduler::class.java)
        val jobsDue = HashMap<JobInfo, Long>()

        val deadline = System.currentTimeMillis() + System.getProperty("host.seconds", "600").toLong() * 1000
        var lastUrl: String? = null
        var toasts = 0
        var shownNotifications = 0
        var events = 0
        println("[host] MainActivity started; the app serves http://127.0.0.1:8080 until ${java.util.Date(deadline)}")
        while (System.currentTimeMillis() < deadline) {
            advanceMainLooper(100)
            val url = webView.lastLoadedUrl
            if (url != null && url != lastUrl) {
                lastUrl = url
                println("[host] WebView loads $url")
                // A device's WebView reports each page finished once it has loaded it.
                webView.webViewClient.onPageFinished(webViewView, url)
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
            webView.scripts.drop(events).forEach { println("[host] Page event: $it") }
            events = webView.scripts.size
            while (true) {
                val started = shadowOf(activity).nextStartedActivity ?: break
                println("[host] Starts: ${started.action} ${started.dataString ?: ""} ${started.type ?: ""}")
            }
            runDueJobs(scheduler, jobsDue)
            Thread.sleep(100)
        }
        WeltaLinServer.stopSingleton()
        hub.stop()
    }

    /** The system's part for scheduled jobs: each runs once its delay (or period) has passed. */
    private fun runDueJobs(scheduler: JobScheduler, jobsDue: HashMap<JobInfo, Long>) {
        val now = System.currentTimeMillis()
        val pending = scheduler.allPendingJobs
        jobsDue.keys.retainAll(pending.toSet())
        for (job in pending) {
            val due = jobsDue.getOrPut(job) { now + if (job.isPeriodic) job.intervalMillis else job.minLatencyMillis }
            if (now < due) continue
            if (job.isPeriodic) jobsDue[job] = now + job.intervalMillis else scheduler.cancel(job.id)
            println("[host] Runs job ${job.id}")
            val service = Robolectric.setupService(HubNotificationSyncService::class.java)
            service.onStartJob(jobParameters(job.id))
        }
    }
}
