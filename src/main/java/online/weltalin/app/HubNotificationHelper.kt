/*
 * Keeps the user told of new hub notifications while the app is in the background, and registers
 * the device's FCM token with the hub server. JobScheduler jobs aimed at
 * HubNotificationSyncService give a periodic check every 15 minutes, plus a short-lived fast job
 * while a watch was set recently. pollAndDispatch fetches unread items over HTTP, shows each one
 * it has not seen, and acknowledges them. All state lives in one private SharedPreferences file:
 * credentials, watch flags, a capped list of seen ids, the FCM token, the last registration
 * fingerprint and a pending test token. The HTTP methods block, so callers run them off the main
 * thread, where Android rejects network calls.
 */
package online.weltalin.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessaging

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/** Background Lab Hub watcher notifications and FCM token registration. */
object HubNotificationHelper {
    const val DEFAULT_ONLINE_BASE = "https://notify-hub.example"
    private const val CHANNEL_ID = "weltalin_hub_alerts"
    const val JOB_ID_TEST = 7403
    private const val JOB_ID = 7401
    const val JOB_ID_FAST = 7402
    /**
     * Two hours, 7,200,000 ms, after the last watch. Inside this window the fast job keeps being
     * scheduled; after it, the fast job is cancelled.
     */
    private const val FAST_WATCH_WINDOW_MS = 2 * 60 * 60 * 1000L
    const val PREFS_NAME = "weltalin_prefs"
    const val KEY_HUB_DEVICE_KEY = "hub_device_key"
    const val KEY_AUTH_TOKEN = "auth_token"
    const val KEY_FCM_TOKEN = "hub_fcm_token"
    const val KEY_HUB_HAS_WATCHES = "hub_has_watches"
    const val KEY_LAST_WATCH_AT = "hub_last_watch_at"
    /**
     * Stored as a JSON array string. saveSeenIds keeps at most the newest 120 ids.
     */
    private const val KEY_SEEN_NOTIF_IDS = "hub_seen_notif_ids"
    /**
     * Identifies the inputs of the last successful registration. registerStoredFcmTokenWithServer
     * skips the request when they have not changed.
     */
    private const val KEY_FCM_REG_FINGERPRINT = "hub_fcm_reg_fingerprint"
    /**
     * Holds the token of the one test notification still allowed to fire. A newer request
     * overwrites it.
     */
    private const val KEY_TEST_NOTIF_TOKEN = "hub_test_notif_token"
    /**
     * Makes the read, compare and remove of the test token atomic, so only one delivery path can
     * consume it.
     */
    private val testLock = Any()

    const val KEY_ONLINE_BASE = "online_base"

    /** The online hub's base URL: the `online_base` setting where one is set, else the default. */
    fun getOnlineBase(context: Context): String {
        // A blank setting falls back to the default, the same as a missing one.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ONLINE_BASE, null)
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_ONLINE_BASE
    }

    /** Returns the version name and version code of the installed app. */
    fun getAppVersionInfo(context: Context): Pair<String, Long> {
        return try {
            // From API 33 the flags-object overload is required; older releases use the deprecated
            // int overload.
            val info: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0L)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // Fixed fallback used when the package has no versionName. Only the name is sent by
            // the FCM registration.
            val name = info.versionName ?: "1.2.8"
            // longVersionCode exists only from API 28; older releases widen the int versionCode.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
            Pair(name, code)
        } catch (_: Exception) {
            // Any lookup failure returns the same fixed fallback pair instead of throwing.
            Pair("1.2.8", 16L)
        }
    }

    /**
     * Creates the high-importance alert channel only when it is absent, so later calls leave the
     * existing channel as it is.
     */
    fun ensureNotificationChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Lab Hub Resource Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications when requested lab resources are uploaded."
                enableVibration(true)
            }
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Checks the app-wide notification switch first, which applies on every release. The
     * POST_NOTIFICATIONS runtime grant is checked only from API 33, where it exists.
     */
    fun hasNotificationPermission(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return androidx.core.content.ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * With enable=false, cancels both the periodic and the fast job. With enable=true, schedules
     * the periodic job only if none is pending, so repeated calls do not restart its period; the
     * fast job is then decided separately.
     */
    fun scheduleSyncJob(context: Context, enable: Boolean) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
        if (!enable) {
            scheduler.cancel(JOB_ID)
            scheduler.cancel(JOB_ID_FAST)
            return
        }
        if (scheduler.getPendingJob(JOB_ID) == null) {
            // Periodic job: every 15 minutes on any network, persisted so it survives a reboot.
            val jobInfo = JobInfo.Builder(
                JOB_ID,
                ComponentName(context, HubNotificationSyncService::class.java)
            )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build()
            // A scheduling failure is only logged, so the fast-job step below still runs.
            try {
                scheduler.schedule(jobInfo)
            } catch (e: Exception) {
                Log.w("WeltaLinNotify", "Could not schedule periodic sync job", e)
            }
        }
        maybeScheduleFastSyncJob(context)
    }

    /** Near-real-time background checks while a watch was set recently. */
    fun maybeScheduleFastSyncJob(context: Context, forceReschedule: Boolean = false) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val hasWatches = prefs.getBoolean(KEY_HUB_HAS_WATCHES, false)
        val lastWatchAt = prefs.getLong(KEY_LAST_WATCH_AT, 0L)
        // Example: with a watch set 90 minutes ago, 5,400,000 ≤ 7,200,000, so recentWatch is true.
        // At 3 hours it is false. With the default lastWatchAt of 0, the difference is huge, so it
        // is false. Without the watch flag it is always false.
        val recentWatch = hasWatches &&
            System.currentTimeMillis() - lastWatchAt <= FAST_WATCH_WINDOW_MS
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
        if (!recentWatch) {
            scheduler.cancel(JOB_ID_FAST)
            return
        }
        // Without forceReschedule, an already pending fast job is kept as it is, so its timing is
        // not pushed back. forceReschedule always replaces it.
        if (!forceReschedule && scheduler.getPendingJob(JOB_ID_FAST) != null) return

        // One-shot job that runs between 35 and 75 seconds after scheduling. It does not repeat by
        // itself; a further run comes only when this method is called again.
        val jobInfo = JobInfo.Builder(
            JOB_ID_FAST,
            ComponentName(context, HubNotificationSyncService::class.java)
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(35_000L)
            .setOverrideDeadline(75_000L)
            .build()
        try {
            scheduler.schedule(jobInfo)
        } catch (e: Exception) {
            Log.w("WeltaLinNotify", "Could not schedule fast sync job", e)
        }
    }

    /** Fire a test notification after delayMs, clamped to 500..15000 ms. */
    fun scheduleTestNotification(context: Context, delayMs: Long): Boolean {
        // Returns false without scheduling anything when notifications cannot be posted.
        if (!hasNotificationPermission(context)) return false
        ensureNotificationChannel(context)
        val appContext = context.applicationContext
        // Example: 100 becomes 500 and 60000 becomes 15000.
        val safeDelay = delayMs.coerceIn(500L, 15_000L)
        // Time-based token that makes each request distinct. An older pending delivery then sees a
        // different stored token and drops out.
        val token = "${System.currentTimeMillis()}_${System.nanoTime()}"
        synchronized(testLock) {
            appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_TEST_NOTIF_TOKEN, token)
                .apply()
        }
        val scheduler = appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
        if (scheduler != null) {
            try {
                // Cancelling first replaces any earlier test job. The job may run from safeDelay
                // up to safeDelay + 4 s.
                scheduler.cancel(JOB_ID_TEST)
                scheduler.schedule(
                    JobInfo.Builder(
                        JOB_ID_TEST,
                        ComponentName(appContext, HubNotificationSyncService::class.java)
                    )
                        .setMinimumLatency(safeDelay)
                        .setOverrideDeadline(safeDelay + 4_000L)
                        .build()
                )
            } catch (e: Exception) {
                Log.w("WeltaLinNotify", "Could not schedule JobScheduler test notification", e)
            }
        }
        // Second delivery path inside the running process. Whichever of the job and this handler
        // consumes the stored token first shows the notification; the other finds nothing pending.
        Handler(Looper.getMainLooper()).postDelayed({
            dispatchPendingTestNotification(appContext, token)
        }, safeDelay)
        return true
    }

    // Named forms of the delayed test delivery and the ack thread, as HubNotifyTask calls them.
    @JvmStatic
    fun runPendingTestNotification(context: Context, token: String) = dispatchPendingTestNotification(context, token)

    @JvmStatic
    fun ackPushTokensStatic(context: Context, ackTokensJson: String) = ackPushTokensRun(ackTokensJson, context)

    /**
     * A null expectedToken accepts whatever token is pending. A non-null one must match exactly,
     * so a stale request cannot fire a newer one's notification.
     */
    fun dispatchPendingTestNotification(context: Context, expectedToken: String? = null) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        synchronized(testLock) {
            val pending = prefs.getString(KEY_TEST_NOTIF_TOKEN, "") ?: ""
            if (pending.isEmpty()) return
            if (expectedToken != null && expectedToken != pending) return
            // Removing the token inside the lock guarantees at most one caller gets past this
            // point for each token.
            prefs.edit().remove(KEY_TEST_NOTIF_TOKEN).apply()
        }
        (appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler)
            ?.let {
                try {
                    // Stops the still-pending test job once the notification has been handled
                    // here; a cancel error is ignored.
                    it.cancel(JOB_ID_TEST)
                } catch (_: Exception) {
                }
            }
        showHubNotification(
            appContext,
            "WeltaLin Background Alert Works!",
            "Even with WeltaLin minimized or closed, uploaded lab alerts arrive right here on Android.",
            "/community.html"
        )
    }

    /** Returns count of new notifications displayed */
    fun pollAndDispatch(context: Context): Int {
        var displayed = 0
        var conn: HttpURLConnection? = null
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val authToken = prefs.getString(KEY_AUTH_TOKEN, "")?.trim().orEmpty()
            val deviceKey = prefs.getString(KEY_HUB_DEVICE_KEY, "")?.trim().orEmpty()
            val hasWatches = prefs.getBoolean(KEY_HUB_HAS_WATCHES, false)
            // Proceeds with an auth token alone, or with a device key alone only when the watch
            // flag is set. Example: no token, a key and no watches returns 0.
            if (authToken.isEmpty() && deviceKey.isEmpty()) return 0
            if (authToken.isEmpty() && !hasWatches) return 0

            val base = getOnlineBase(context)
            // An empty key is still encoded, giving an empty deviceKey parameter.
            val encodedKey = URLEncoder.encode(deviceKey, "UTF-8")
            val url = URL("$base/api/hub/notifications?unreadOnly=1&deviceKey=$encodedKey")
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            // Each identity header is sent only when its value is non-empty.
            if (authToken.isNotEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer $authToken")
            }
            if (deviceKey.isNotEmpty()) {
                conn.setRequestProperty("X-WeltaLin-Device", deviceKey)
            }

            val code = conn.responseCode
            // A non-2xx response returns before any seen ids are touched.
            if (code !in 200..299) return 0

            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(body)
            val list = json.optJSONArray("notifications") ?: return 0
            if (list.length() == 0) return 0

            // Skips ids already shown, so an item the server keeps returning as unread is not
            // shown twice.
            val seenIds = loadSeenIds(prefs)
            val ackIds = JSONArray()
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                val id = item.optString("id", "")
                if (id.isEmpty() || seenIds.contains(id)) continue

                // The id is recorded before display, so an item whose display is skipped still
                // counts as seen.
                seenIds.add(id)
                // Acknowledge the server-provided ids, or the notification id itself when none are given
                val ack = item.optJSONArray("ackIds")
                if (ack != null && ack.length() > 0) {
                    for (j in 0 until ack.length()) {
                        // When the server supplies ackIds, those are acknowledged instead of the
                        // notification id.
                        ackIds.put(ack.optString(j))
                    }
                } else {
                    ackIds.put(id)
                }
                val title = item.optString("title", "WeltaLin Hub Update")
                val message = item.optString("message", "Someone uploaded a requested resource!")
                // Missing fields fall back to fixed text and the community page path.
                val targetPath = item.optString("url", "/community.html")

                showHubNotification(context, title, message, targetPath)
                displayed++
            }
            // Seen ids are saved before the ack is sent, so local duplicate suppression does not
            // depend on the ack succeeding.
            saveSeenIds(prefs, seenIds)
            if (ackIds.length() > 0) {
                // Reuses the same base and credentials as the poll. The result of the ack is not
                // checked.
                ackNotifications(base, authToken, deviceKey, ackIds)
            }
        } catch (e: Exception) {
            // Parse and network errors are only logged; displayed still counts items shown before
            // the error.
            Log.w("WeltaLinNotify", "Background poll error: ${e.message}")
        } finally {
            try {
                // Disconnect errors are swallowed so the count is still returned.
                conn?.disconnect()
            } catch (_: Exception) {
            }
        }
        return displayed
    }

    /** Records the incoming ids; returns true if any of them was new (or the list is empty). */
    fun markSeenIfNew(context: Context, incomingIds: List<String>): Boolean {
        // An empty list counts as new, so callers treat it as worth showing.
        if (incomingIds.isEmpty()) return true
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val seenIds = loadSeenIds(prefs)
        // Example: with seen [a, b], incoming [b, ""] returns false and saves nothing. Incoming
        // [b, c] adds c and returns true.
        if (incomingIds.none { it.isNotEmpty() && !seenIds.contains(it) }) return false
        for (id in incomingIds) {
            // The contains check runs again after each add, so a repeated id in the incoming list
            // is stored once.
            if (id.isNotEmpty() && !seenIds.contains(id)) seenIds.add(id)
        }
        saveSeenIds(prefs, seenIds)
        return true
    }

    /**
     * Malformed stored JSON yields the ids read before the error, possibly none, and empty entries
     * are dropped. The next save then rewrites the list from this result.
     */
    private fun loadSeenIds(prefs: SharedPreferences): MutableList<String> {
        val ids = mutableListOf<String>()
        try {
            val raw = prefs.getString(KEY_SEEN_NOTIF_IDS, "[]") ?: "[]"
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val id = arr.optString(i, "")
                if (id.isNotEmpty()) ids.add(id)
            }
        } catch (_: Exception) {
        }
        return ids
    }

    private fun saveSeenIds(prefs: SharedPreferences, ids: List<String>) {
        val maxKeep = 120
        // Keeps the newest 120 ids in insertion order. Example: 125 ids drop the oldest 5, and a
        // dropped id could be shown again if the server resends it.
        val keep = if (ids.size <= maxKeep) ids else ids.subList(ids.size - maxKeep, ids.size)
        val arr = JSONArray()
        keep.forEach { arr.put(it) }
        prefs.edit().putString(KEY_SEEN_NOTIF_IDS, arr.toString()).apply()
    }

    /**
     * Asynchronous: the listener runs once Firebase finishes fetching. If FirebaseMessaging itself
     * cannot be obtained, the exception is logged and nothing else happens.
     */
    fun refreshAndRegisterFcmToken(context: Context, forceRegister: Boolean = false) {
        val appContext = context.applicationContext
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                handleFcmTokenResult(appContext, forceRegister, task)
            }
        } catch (e: Exception) {
            Log.w("WeltaLinFCM", "FirebaseMessaging unavailable: ${e.message}")
        }
    }

    private fun handleFcmTokenResult(
        context: Context,
        forceRegister: Boolean,
        task: com.google.android.gms.tasks.Task<String>
    ) {
        // A failed fetch is only logged; this method does not retry.
        if (!task.isSuccessful) {
            Log.w("WeltaLinFCM", "Fetching FCM token failed", task.exception)
            return
        }
        val token = task.result?.trim().orEmpty()
        if (token.isNotEmpty()) {
            saveAndRegisterFcmToken(context, token, forceRegister)
        }
    }

    /**
     * Unlike the other entry points, forceRegister defaults to true here. The token is stored
     * before registering, so it persists even if registration fails.
     */
    fun saveAndRegisterFcmToken(context: Context, token: String?, forceRegister: Boolean = true) {
        val appContext = context.applicationContext
        val cleanToken = (token ?: "").trim()
        if (cleanToken.isEmpty()) return
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val previousToken = prefs.getString(KEY_FCM_TOKEN, "")?.trim().orEmpty()
        prefs.edit().putString(KEY_FCM_TOKEN, cleanToken).apply()
        // Example: the previous token "A", a new token "A" and force=false give false, leaving the
        // fingerprint check to decide whether to send.
        val shouldRegister = forceRegister || cleanToken != previousToken
        // Registration runs on its own thread because the HTTP call blocks.
        Thread(
            { registerStoredFcmTokenWithServer(appContext, shouldRegister) },
            "WeltaLinFcmReg"
        ).start()
    }

    /**
     * Returns true when the server accepts the token or the stored fingerprint shows nothing has
     * changed. It returns false on missing data, a non-2xx response or an exception.
     */
    fun registerStoredFcmTokenWithServer(context: Context, forceRegister: Boolean = false): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val fcmToken = prefs.getString(KEY_FCM_TOKEN, "")?.trim().orEmpty()
            if (fcmToken.isEmpty()) return false

            val authToken = prefs.getString(KEY_AUTH_TOKEN, "")?.trim().orEmpty()
            val deviceKey = prefs.getString(KEY_HUB_DEVICE_KEY, "")?.trim().orEmpty()
            // Needs at least one of the two credentials to identify the device to the server.
            if (authToken.isEmpty() && deviceKey.isEmpty()) return false

            val base = getOnlineBase(appContext)
            // A change in the base URL, auth token, device key or FCM token changes the
            // fingerprint. The auth token enters only through its hashCode.
            val fingerprint = "$base|${authToken.hashCode()}|$deviceKey|$fcmToken"
            if (!forceRegister && prefs.getString(KEY_FCM_REG_FINGERPRINT, "") == fingerprint) {
                return true
            }

            val url = URL("$base/api/hub/push/fcm/register")
            val version = getAppVersionInfo(appContext).first
            val body = JSONObject().apply {
                put("fcmToken", fcmToken)
                put("appVersion", version)
                // deviceKey goes in the body only when set; the headers below follow the same
                // rule.
                if (deviceKey.isNotEmpty()) put("deviceKey", deviceKey)
            }.toString()

            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 12_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                if (authToken.isNotEmpty()) {
                    setRequestProperty("Authorization", "Bearer $authToken")
                }
                if (deviceKey.isNotEmpty()) {
                    setRequestProperty("X-WeltaLin-Device", deviceKey)
                }
            }
            // use closes the stream after writing. Reading responseCode afterwards completes the
            // request.
            conn.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
                os.flush()
            }

            val code = conn.responseCode
            if (code in 200..299) {
                // The fingerprint is saved only after a 2xx response, so a failed registration is
                // attempted again on the next call.
                prefs.edit().putString(KEY_FCM_REG_FINGERPRINT, fingerprint).apply()
                Log.i("WeltaLinFCM", "Registered FCM token with $base")
                true
            } else {
                Log.w("WeltaLinFCM", "FCM token registration returned HTTP $code from $base")
                false
            }
        } catch (e: Exception) {
            Log.w("WeltaLinFCM", "FCM token registration error: ${e.message}")
            false
        } finally {
            try {
                conn?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns an empty string when no token is stored.
     */
    fun getStoredFcmToken(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_FCM_TOKEN, "")
            ?.trim()
            .orEmpty()
    }

    /**
     * Ignores blank input and sends the ack on its own thread.
     */
    fun ackPushTokens(context: Context, ackTokensJson: String) {
        if (ackTokensJson.isBlank()) return
        val appContext = context.applicationContext
        Thread({ ackPushTokensRun(ackTokensJson, appContext) }, "WeltaLinFcmAck").start()
    }

    /**
     * Expects a JSON array and forwards it unchanged under "items". An empty array or malformed
     * JSON sends nothing, and every failure is swallowed.
     */
    private fun ackPushTokensRun(ackTokensJson: String, context: Context) {
        var conn: HttpURLConnection? = null
        try {
            val items = JSONArray(ackTokensJson)
            if (items.length() == 0) return
            val base = getOnlineBase(context)
            val url = URL("$base/api/hub/notifications/push-ack")
            val body = JSONObject().apply {
                put("items", items)
            }.toString()
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                readTimeout = 8_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
                os.flush()
            }
            // Reading the code completes the exchange; the value is discarded.
            conn.responseCode
        } catch (_: Exception) {
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Posts the collected ids, and the device key when set, using the same identity headers as the
     * poll. Every failure is swallowed.
     */
    private fun ackNotifications(base: String, authToken: String, deviceKey: String, ids: JSONArray) {
        var conn: HttpURLConnection? = null
        try {
            val url = URL("$base/api/hub/notifications/ack")
            val body = JSONObject().apply {
                put("ids", ids)
                if (deviceKey.isNotEmpty()) put("deviceKey", deviceKey)
            }.toString()
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                if (authToken.isNotEmpty()) {
                    setRequestProperty("Authorization", "Bearer $authToken")
                }
                if (deviceKey.isNotEmpty()) {
                    setRequestProperty("X-WeltaLin-Device", deviceKey)
                }
            }
            conn.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
                os.flush()
            }
            // Read only to complete the request; the status does not matter to the caller.
            conn.responseCode
        } catch (_: Exception) {
        } finally {
            try {
                conn?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns silently when notifications cannot be posted.
     */
    fun showHubNotification(context: Context, title: String, message: String, targetPath: String) {
        if (!hasNotificationPermission(context)) return
        ensureNotificationChannel(context)

        val cleanPath = targetPath.trim()
        // Only paths starting with "/" reach the activity. Anything else, such as a full URL or a
        // bare file name, becomes the community page path.
        val safePath = if (cleanPath.startsWith("/")) cleanPath else "/community.html"
        val intent = Intent(context, MainActivity::class.java).apply {
            // Brings an existing MainActivity to the front with the new extra instead of stacking
            // another copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_OPEN_PATH, safePath)
        }

        // Title and path decide both the request code and the notification id, so a repeat of the
        // same pair replaces the earlier notification. The mask clears the sign bit, and values
        // below 1001 are raised to 1001; for example, a hash of 42 becomes 1001.
        val hash = ("$title|$safePath").hashCode() and 0x7fffffff
        val requestCode = if (hash < 1001) 1001 else hash

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent that has the same
        // request code.
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val smallIcon = R.mipmap.ic_launcher
        // Blank title or message text falls back to fixed strings, but the expanded BigTextStyle
        // text uses the message as given.
        var builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(
                smallIcon
            )
            .setContentTitle(title.ifBlank { "WeltaLin Hub: Resource Uploaded" })
            .setContentText(message.ifBlank { "Someone uploaded the requested lab resource!" })
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    message
                )
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL)
            .setContentIntent(pendingIntent)

        try {
            // A SecurityException can still occur if permission is withdrawn between the check
            // above and this post.
            NotificationManagerCompat.from(context).notify(requestCode, builder.build())
        } catch (e: SecurityException) {
            Log.w("WeltaLinNotify", "POST_NOTIFICATIONS denied", e)
        } catch (e: Exception) {
            Log.w("WeltaLinNotify", "Could not display notification", e)
        }
    }
}
