package online.weltalin.app

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import hub.OnlineHubStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowJobService
import java.io.File
import java.security.MessageDigest

/** Lab Hub notifications, push, sign-in and app update, against the online hub's stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewHostShadow::class])
class HubTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var hub: OnlineHubStandIn
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(HubNotificationHelper.PREFS_NAME, Context.MODE_PRIVATE)
    private val shown get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    private val scheduler = context.getSystemService(JobScheduler::class.java)

    @Before
    fun startHub() {
        clearFileProviderRoots()
        hub = OnlineHubStandIn(0, folder.root).apply { start() }
        prefs.edit().putString(HubNotificationHelper.KEY_ONLINE_BASE, hub.baseUrl).commit()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stop() {
        hub.stop()
        WeltaLinServer.stopSingleton()
    }

    private fun addNotification(title: String) = http(
        "${hub.baseUrl}/api/hub/notifications", "POST",
        JSONObject().put("title", title).put("message", "uploaded").put("url", "/space/7").toString().toByteArray(),
        "application/json",
    )

    private fun runJob(id: Int) {
        val service = Robolectric.setupService(HubNotificationSyncService::class.java)
        if (service.onStartJob(jobParameters(id))) {
            waitUntil("job $id") { Shadow.extract<ShadowJobService>(service).isJobFinished }
        }
    }

    private fun bridgeOf(activity: MainActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.webView)).getJavascriptInterface("AndroidBridge") as MainActivity.WebAppInterface

    private fun pageEvents(activity: MainActivity) = Shadow.extract<WebViewHostShadow>(activity.findViewById(R.id.webView)).scripts

    private fun startedApp(): MainActivity {
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().apply { awaitBackgroundWork() }
    }

    @Test
    fun syncJobsShowEachNewNotificationOnceAndAcknowledgeIt() {
        prefs.edit().putString(HubNotificationHelper.KEY_AUTH_TOKEN, "token-1").commit()
        addNotification("Physics lab 3")
        addNotification("Chemistry notes")
        runJob(7401)
        assertEquals(2, shown.size)
        assertTrue(hub.notifications.all { it.read })
        assertEquals("/space/7", shadowOf(shown[0].contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_OPEN_PATH))

        hub.notifications.forEach { it.read = false }
        addNotification("Biology slides")
        prefs.edit().putBoolean(HubNotificationHelper.KEY_HUB_HAS_WATCHES, true)
            .putLong(HubNotificationHelper.KEY_LAST_WATCH_AT, System.currentTimeMillis()).commit()
        runJob(7402)
        assertEquals(3, shown.size)
        assertNotNull(scheduler.getPendingJob(HubNotificationHelper.JOB_ID_FAST))
    }

    @Test
    fun aDeviceKeyWithoutWatchesPollsNothing() {
        addNotification("Physics lab 3")
        prefs.edit().putString(HubNotificationHelper.KEY_HUB_DEVICE_KEY, "device-1").commit()
        assertEquals(0, HubNotificationHelper.pollAndDispatch(context))
        assertFalse(hub.notifications.single().read)
    }

    @Test
    fun seenIdsKeepTheNewest120() {
        assertTrue(HubNotificationHelper.markSeenIfNew(context, (0 until 130).map { "n$it" }))
        assertFalse(HubNotificationHelper.markSeenIfNew(context, listOf("n129", "n10")))
        assertTrue(HubNotificationHelper.markSeenIfNew(context, listOf("n9")))
    }

    @Test
    fun signInAndWatchesScheduleOrCancelTheSyncJobs() {
        val bridge = bridgeOf(startedApp())
        assertFalse(bridge.isFirstLaunchPromptDone())
        bridge.saveAuthSession("token-1", "ada@lab.example")
        assertEquals("token-1", bridge.getAuthToken())
        assertEquals("ada@lab.example", bridge.getAuthEmail())
        assertTrue(bridge.isFirstLaunchPromptDone())
        assertNotNull(scheduler.getPendingJob(7401))
        assertNull(scheduler.getPendingJob(HubNotificationHelper.JOB_ID_FAST))

        bridge.syncHubWatchConfig("device-1", true)
        assertNotNull(scheduler.getPendingJob(HubNotificationHelper.JOB_ID_FAST))
        bridge.clearAuthSession()
        assertEquals("", bridge.getAuthToken())
        assertNotNull(scheduler.getPendingJob(7401))
        bridge.syncHubWatchConfig(null, false)
        assertNull(scheduler.getPendingJob(7401))
        assertNull(scheduler.getPendingJob(HubNotificationHelper.JOB_ID_FAST))
    }

    @Test
    fun aNotificationWithoutAPathOpensTheCommunityPage() {
        HubNotificationHelper.showHubNotification(context, "Resource", "uploaded", "https://elsewhere.example/x")
        val tap = shadowOf(shown.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("/community.html", tap.getStringExtra(MainActivity.EXTRA_OPEN_PATH))
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.flags)
    }

    @Test
    fun aTestNotificationComesOnceAfterItsClampedDelay() {
        assertTrue(HubNotificationHelper.scheduleTestNotification(context, 100))
        assertNotNull(scheduler.getPendingJob(HubNotificationHelper.JOB_ID_TEST))
        advanceMainLooper(499)
        assertEquals(0, shown.size)
        advanceMainLooper(1)
        assertEquals(1, shown.size)
        runJob(HubNotificationHelper.JOB_ID_TEST)
        assertEquals(1, shown.size)
        assertNull(scheduler.getPendingJob(HubNotificationHelper.JOB_ID_TEST))

        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(HubNotificationHelper.scheduleTestNotification(context, 100))
    }

    @Test
    fun theNotificationPermissionResultEnablesSyncOrOffersTheSettings() {
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit().putString(HubNotificationHelper.KEY_AUTH_TOKEN, "token-1").commit()
        val activity = startedApp()
        assertFalse(bridgeOf(activity).requestNotificationPermission())
        waitUntil("permission request") { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil("page event") { pageEvents(activity).any { it.contains("weltalin:android-notification-permission") } }
        assertNotNull(scheduler.getPendingJob(7401))

        bridgeOf(activity).requestNotificationPermission()
        advanceMainLooper(0)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Notification permission is off"))
    }

    @Test
    fun aNewTokenIsRegisteredAgainOnlyWhenSomethingChanges() {
        prefs.edit().putString(HubNotificationHelper.KEY_HUB_DEVICE_KEY, "device-1").commit()
        Robolectric.setupService(WeltaLinFirebaseMessagingService::class.java).onNewToken("fcm-1")
        Thread.getAllStackTraces().keys.filter { it.name == "WeltaLinFcmReg" }.forEach { it.join() }
        assertEquals(1, hub.registrations.size)
        assertEquals("fcm-1", hub.registrations[0].getString("fcmToken"))
        assertEquals("device-1", hub.registrations[0].getString("deviceKey"))
        assertEquals("fcm-1", HubNotificationHelper.getStoredFcmToken(context))

        assertTrue(HubNotificationHelper.registerStoredFcmTokenWithServer(context))
        assertEquals(1, hub.registrations.size)
        prefs.edit().putString(HubNotificationHelper.KEY_HUB_DEVICE_KEY, "device-2").commit()
        assertTrue(HubNotificationHelper.registerStoredFcmTokenWithServer(context))
        assertEquals(2, hub.registrations.size)
        assertTrue(HubNotificationHelper.registerStoredFcmTokenWithServer(context, true))
        assertEquals(3, hub.registrations.size)
    }

    @Test
    fun pushesShowOncePerIdTestPushesAlwaysAndAcknowledgeTheirTokens() {
        val service = Robolectric.setupService(WeltaLinFirebaseMessagingService::class.java)
        fun push(title: String, vararg extra: Pair<String, String>) = service.onMessageReceived(
            RemoteMessage.Builder("hub").setData(mapOf("title" to title, "notificationIds" to "[\"p1\"]") + extra).build(),
        )
        push("First", "ackTokens" to "[\"ack-1\"]")
        assertEquals(1, shown.size)
        waitUntil("push ack") { hub.pushAcks == listOf("ack-1") }
        push("Repeat")
        assertEquals(1, shown.size)
        push("Test push", "isTest" to "1")
        assertEquals(2, shown.size)
    }

    @Test
    fun anUpdateFromTheOnlineBaseAsksForInstallPermissionThenOpensTheInstaller() {
        val apk = File(folder.root, "WeltaLin.apk").apply { writeBytes(ByteArray(150_000) { it.toByte() }) }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        val activity = startedApp()
        val bridge = bridgeOf(activity)
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            versionName = "1.3.0"
            longVersionCode = 17
        }
        assertEquals("{\"versionName\":\"1.3.0\",\"versionCode\":17}", bridge.getAppVersionInfo())

        bridge.startAppUpdateInstall("/download/WeltaLin.apk", sha)
        waitUntil("install permission") { pageEvents(activity).any { it.contains("permission_needed") } }
        assertTrue(pageEvents(activity).any { it.contains("\"downloading\"") })
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivityForResult.intent.action)

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(bridge.retryPendingAppUpdateInstall())
        waitUntil("installer") { shadowOf(activity).peekNextStartedActivity() != null }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://online.weltalin.app.fileprovider/apk_updates/WeltaLin-update.apk", installer.data.toString())
    }

    @Test
    fun anUpdateFromElsewhereTooSmallOrWithTheWrongChecksumIsRefused() {
        File(folder.root, "small.apk").writeBytes(ByteArray(50_000))
        File(folder.root, "WeltaLin.apk").writeBytes(ByteArray(150_000))
        val activity = startedApp()
        val bridge = bridgeOf(activity)
        fun refusal(path: String, sha: String, message: String) {
            bridge.startAppUpdateInstall(path, sha)
            waitUntil(message) { pageEvents(activity).any { it.contains("\"error\"") && it.contains(message) } }
        }
        refusal("http://127.0.0.2:9/WeltaLin.apk", "", "must be downloaded from WeltaLin")
        refusal("/download/small.apk", "", "incomplete")
        refusal("/download/WeltaLin.apk", "00", "Checksum mismatch")

        bridge.openAppDownloadPage()
        waitUntil("browser") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("${hub.baseUrl}/app.html", shadowOf(activity).nextStartedActivity.dataString)
    }
}
