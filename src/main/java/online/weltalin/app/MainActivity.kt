package online.weltalin.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

/**
 * Owns the WebView, the splash views and every pending request. The nested WebAppInterface,
 * WebClient and ChromeClient keep a reference to it and reach its internal and private members
 * directly, which Kotlin allows for nested classes.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_OPEN_PATH = "open_path"
        /**
         * Keys into one private SharedPreferences file used by the bridge's auth and first-launch
         * methods. KEY_FIRST_LAUNCH_DONE is set both by markFirstLaunchPromptDone and by every
         * saveAuthSession call.
         */
        private const val PREFS_NAME        = "weltalin_prefs"
        private const val KEY_AUTH_TOKEN    = "auth_token"
        private const val KEY_AUTH_EMAIL    = "auth_email"
        private const val KEY_FIRST_LAUNCH_DONE = "first_launch_prompt_done"
        /**
         * Counts live instances of this activity across the process. onCreate adds one and
         * onDestroy removes exactly one. The server singleton is stopped only when the count
         * reaches zero or below while the activity is finishing.
         */
        private val activeActivityCount = AtomicInteger(0)

        // Named forms of the activity's callbacks, as the Java task classes call them.
        @JvmStatic fun onCreateWebReady(activity: MainActivity) = activity.onLaunchAnimationTimer()
        @JvmStatic fun onCreateLaunchDone(activity: MainActivity) = activity.onLaunchFallbackTimer()
        /**
         * Polls and dispatches hub notifications with the application context.
         * handleNotificationPermissionResult runs it on the background executor, which keeps the
         * polling off the main thread.
         */
        @JvmStatic fun notificationSyncRun(activity: MainActivity) {
            HubNotificationHelper.pollAndDispatch(activity.applicationContext)
        }
        @JvmStatic fun setupSplashAnimationEnsureWebView(activity: MainActivity) = activity.ensureWebViewInitialized()
        @JvmStatic fun setupSplashAnimationWebView(activity: MainActivity) = activity.decodeSplashAnimation()
        /**
         * Used after the splash decode fails. It sets up the WebView if that has not happened yet,
         * then tries a normal, unforced dismissal, which still waits for webUiReady.
         */
        @JvmStatic fun setupSplashAnimationFallback(activity: MainActivity) {
            activity.ensureWebViewInitialized()
            activity.tryDismissSplashOverlay()
        }
        @JvmStatic fun setupSplashAnimationDone(activity: MainActivity) = activity.ensureWebViewInitialized()
        @JvmStatic fun resumeOfflineServer(activity: MainActivity) = activity.resumeBackgroundWork()
        /**
         * End action of the 240ms fade in fadeOutSplashOverlay. It removes the overlay from layout
         * and releases the animation drawable.
         */
        @JvmStatic fun hideSplashOverlayRun(activity: MainActivity) {
            activity.splashOverlay.visibility = View.GONE
            activity.releaseSplashAnimation()
        }
        /**
         * Pull-to-refresh work, run on the background executor. It restarts the server when it is
         * not alive, then hops to the main thread to reload, because WebView calls must happen on
         * the UI thread.
         */
        @JvmStatic fun runDeferredUiAction(activity: MainActivity) {
            if (!WeltaLinServer.isServerAlive()) {
                activity.startOfflineServer()
            }
            activity.mainHandler.post { reloadOrStopRefresh(activity) }
        }
        @JvmStatic fun dismissSplashOverlayRun(activity: MainActivity) = activity.fadeOutSplashOverlay()
        @JvmStatic fun reloadOrStopRefresh(activity: MainActivity) = activity.reloadOrStopRefresh()
        /**
         * Unlike the member loadUrlIfWebReady, this form clears localRecoveryAttempted. A loopback
         * load error after this call may therefore trigger one more server restart and reload in
         * WebClient.onReceivedError. It does nothing before ensureWebViewInitialized has run; the
         * URL then waits in pendingInitialUrl.
         */
        @JvmStatic fun loadUrlIfWebReady(activity: MainActivity, startUrl: String) {
            if (activity.webViewInitialized && !activity.isFinishing && !activity.isDestroyed) {
                activity.localRecoveryAttempted = false
                activity.webView.loadUrl(startUrl)
            }
        }
        @JvmStatic fun loadUrlOnNewIntent(activity: MainActivity, url: String) = activity.loadUrlIfWebReady(url)
        @JvmStatic fun onNewIntentHandle(activity: MainActivity, intent: Intent, openPath: String?) =
            activity.handleNewIntent(intent, openPath)
        @JvmStatic fun runBackgroundInitialization(activity: MainActivity, intent: Intent?, openPath: String?) =
            activity.runBackgroundInitialization(intent, openPath)
        /**
         * Passes state and message straight through to evaluateAppUpdateState, so callers must
         * hand in strings that are already JSON-quoted, as notifyWebAppUpdateState does.
         */
        @JvmStatic fun notifyWebAppUpdateStateOnUi(activity: MainActivity, state: String, progress: Int, message: String) =
            activity.evaluateAppUpdateState(state, progress, message)
        @JvmStatic fun onFileChooserResult(activity: MainActivity, result: ActivityResult) = activity.handleFileChooserResult(result)
        @JvmStatic fun onUnknownSourcesSettingsResult(activity: MainActivity, result: ActivityResult) =
            activity.handleUnknownSourcesResult()
        @JvmStatic fun onSaveLocationResult(activity: MainActivity, result: ActivityResult) = activity.handleSaveLocationResult(result)
        @JvmStatic fun onCameraPermissionResult(activity: MainActivity, granted: Boolean) = activity.handleCameraPermissionResult(granted)
        @JvmStatic fun onNotificationPermissionResult(activity: MainActivity, granted: Boolean) =
            activity.handleNotificationPermissionResult(granted)
        @JvmStatic fun onLocalNetworkPermissionResult(activity: MainActivity, result: Map<String, Boolean>) =
            activity.handleLocalNetworkPermissionResult(result)
        @JvmStatic fun openNotificationSettings(activity: MainActivity, dialog: DialogInterface?, which: Int) =
            activity.openNotificationSettingsScreen()
        @JvmStatic fun openLocalNetworkSettings(activity: MainActivity, dialog: DialogInterface?, which: Int) =
            activity.openAppPermissionSettingsScreen()
        @JvmStatic fun openCameraPermissionSettings(activity: MainActivity, dialog: DialogInterface?, which: Int) =
            activity.openAppPermissionSettingsScreen()
        @JvmStatic fun showSavedToDownloadsToast(activity: MainActivity, finalName: String) {
            Toast.makeText(activity, "Saved to Downloads: $finalName", Toast.LENGTH_LONG).show()
        }
        @JvmStatic fun showDownloadUrlSavedToast(activity: MainActivity, displayName: String) {
            Toast.makeText(activity, "Saved to selected location: $displayName", Toast.LENGTH_LONG).show()
        }
        @JvmStatic fun showStartFileDownloadErrorToast(activity: MainActivity, e: Exception) {
            Toast.makeText(activity, "Download failed: ${e.message ?: "network error"}", Toast.LENGTH_LONG).show()
        }
        @JvmStatic fun showDownloadUrlErrorToast(activity: MainActivity, e: Exception) {
            Toast.makeText(activity, "Save failed: ${e.message ?: "network error"}", Toast.LENGTH_LONG).show()
        }
        /**
         * Takes a Context rather than the activity because startOfflineServer calls it from the
         * server's download callback with the application context.
         */
        @JvmStatic fun showFriendDownloadToast(appContext: Context, fileName: String) {
            Toast.makeText(appContext, "Friend downloading: $fileName", Toast.LENGTH_SHORT).show()
        }
        /**
         * Caps width and height separately. A 2560x1080 image decodes at 1920x768, while a
         * 1000x500 image keeps its size.
         */
        @JvmStatic fun setSplashDecodeTargetSize(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
            val width = info.size.width.coerceAtMost(1920)
            val height = info.size.height.coerceAtMost(768)
            decoder.setTargetSize(width, height)
        }
    }

    private lateinit var webView: WebView
    internal lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var splashOverlay: View
    private lateinit var splashAnimView: ImageView
    private lateinit var splashPosterImage: View
    /**
     * The decoded launch drawable, kept so releaseSplashAnimation can stop it. It is assigned only
     * on the main thread after decoding, and only while the splash is still shown.
     */
    private var splashAnimatedDrawable: Drawable? = null
    /**
     * Set by startOfflineServer, or lazily by extractShareSessionFromIntent. It stays null if
     * getOrStart throws.
     */
    private var server: WeltaLinServer? = null
    /**
     * Main-thread handler. It moves work onto the UI thread from the executor, the decode thread,
     * the download threads and the JavaScript bridge thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so server start, intent handling, resume work and bridge sync tasks
     * run one at a time in submit order. onDestroy shuts it down with shutdownNow.
     */
    internal val backgroundExecutor = Executors.newSingleThreadExecutor()

    // True once the hidden WebView has been created and the page load started.
    @Volatile private var webViewInitialized = false

    @Volatile internal var startupReady       = false  // server started + initial URL resolved
    @Volatile internal var splashDismissed    = false  // overlay dismissal started
    @Volatile internal var launchAnimDone     = false  // launch animation finished or skipped
    @Volatile internal var webUiReady         = false  // home UI mounted or onPageFinished
    /**
     * Set by onPageFinished. notifyUiReady marks webUiReady only once this is true, so a ready
     * signal that arrives before the page finishes does not by itself let the splash go.
     */
    @Volatile internal var pageFinishedForSplash = false
    @Volatile internal var uiReadyNotified = false

    /**
     * URL the WebView should open first. It is written on the executor and read on the main thread
     * by ensureWebViewInitialized, which uses the loopback root while it is still null.
     */
    @Volatile private var pendingInitialUrl: String? = null
    /**
     * Scheme and authority of the last http(s) main-frame page, kept by updateCurrentWebOrigin.
     * normalizeDownloadUrl puts it in front of download paths that start with '/'.
     */
    @Volatile private var currentWebOrigin = "http://127.0.0.1:8080"
    /**
     * Limits WebClient.onReceivedError to one server restart and reload per load started by
     * ensureWebViewInitialized or by the companion loadUrlIfWebReady.
     */
    @Volatile internal var localRecoveryAttempted = false
    /**
     * Session id from the latest incoming share. The page reads it with peekPendingShareSession
     * and clears it with clearPendingShareSession.
     */
    @Volatile private var pendingShareSessionId: String? = null

    /**
     * The WebView's pending file-chooser callback. handleFileChooserResult answers it, or
     * ChromeClient answers it with null when a newer chooser request arrives.
     */
    internal var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Where the camera app was told to write a photo. It is used only when the chooser result
     * carries neither clipData nor a data URI.
     */
    internal var pendingCameraCaptureUri: Uri?               = null
    /**
     * WebView media request waiting on the CAMERA runtime permission. A newer request replaces it.
     */
    internal var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Keeps a second update download from starting while one runs. It is set before the download
     * thread starts and cleared in that thread's finally block.
     */
    @Volatile private var appUpdateDownloadInFlight = false
    /**
     * Absolute path of a downloaded APK that is waiting for the 'install unknown apps' permission.
     * It is cleared once the installer is launched or the file is found gone.
     */
    @Volatile private var pendingUpdateApkPath: String? = null
    /**
     * Save request held between launchSaveLocationPicker and the document picker's result. Only
     * one is held, so a second picker launch replaces the first.
     */
    @Volatile private var pendingSaveRequest: PendingSaveRequest? = null

    /**
     * Holds everything downloadUrlToDocumentUri needs after the picker returns: a normalized
     * http(s) URL, a sanitized file name, the resolved MIME type and the page's callback id.
     */
    data class PendingSaveRequest(
        val url: String,
        val filename: String,
        val mimetype: String,
        val callbackId: String,
    )

    /**
     * Launched for the system 'install unknown apps' screen. The handler ignores the result code
     * and checks the permission itself.
     */
    private val unknownSourcesLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { handleUnknownSourcesResult() }

    /**
     * Resumes an update after the settings screen returns. With no pending path it does nothing,
     * and a vanished file reports 'error' and clears the path. If the permission is now granted,
     * it launches the installer. Otherwise it reports 'permission_denied' and keeps the path, so
     * retryPendingAppUpdateInstall can try again.
     */
    private fun handleUnknownSourcesResult() {
        val pendingPath = pendingUpdateApkPath?.takeIf { it.isNotBlank() } ?: return
        val pendingFile = File(pendingPath)
        if (!pendingFile.exists()) {
            pendingUpdateApkPath = null
            notifyWebAppUpdateState("error", 0, "Update package expired; tap Update Now to retry.")
            return
        }
        if (packageManager.canRequestPackageInstalls()) {
            pendingUpdateApkPath = null
            launchApkInstallerIntent(pendingFile)
        } else {
            notifyWebAppUpdateState(
                "permission_denied",
                100,
                "Allow 'Install unknown apps' for WeltaLin to apply the update.",
            )
        }
    }

    private val saveLocationLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { handleSaveLocationResult(it) }

    /**
     * Takes and clears pendingSaveRequest before any check, so a later picker result cannot reuse
     * it. A cancelled picker or a missing document URI reports 'cancelled' to the page. Otherwise
     * the file is streamed into the chosen document.
     */
    private fun handleSaveLocationResult(result: ActivityResult) {
        val pending = pendingSaveRequest
        pendingSaveRequest = null
        val destinationUri = result.data?.data
        if (pending == null) return
        if (result.resultCode != Activity.RESULT_OK || destinationUri == null) {
            notifyWebDownloadState(pending.callbackId, "cancelled", pending.filename, "Cancelled")
            return
        }
        downloadUrlToDocumentUri(
            urlString = pending.url,
            fallbackName = pending.filename,
            mimeHint = pending.mimetype,
            destinationUri = destinationUri,
            callbackId = pending.callbackId,
        )
    }

    internal lateinit var fileChooserLauncher: androidx.activity.result.ActivityResultLauncher<Intent>
    internal val cameraPermissionLauncher: androidx.activity.result.ActivityResultLauncher<String>
    private val notificationPermissionLauncher: androidx.activity.result.ActivityResultLauncher<String>
    private val localNetworkPermissionLauncher: androidx.activity.result.ActivityResultLauncher<Array<String>>

    /**
     * Launchers are registered here, during construction, because registerForActivityResult must
     * be called before the activity is created. Each result lambda only forwards to a handler
     * method.
     */
    init {
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { handleFileChooserResult(it) }

        cameraPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { handleCameraPermissionResult(it) }

        notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { handleNotificationPermissionResult(it) }

        localNetworkPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { handleLocalNetworkPermissionResult(it) }
    }

    /**
     * Answers the WebView chooser callback; with no callback waiting, it only clears the camera
     * URI. On RESULT_OK the first source present wins: multi-select clipData, then the single data
     * URI, then the camera photo. Picking two files yields both clip URIs, while a camera shot
     * with empty data yields pendingCameraCaptureUri. An empty list is passed as null, which tells
     * the page nothing was picked.
     */
    private fun handleFileChooserResult(result: ActivityResult) {
        val callback = filePathCallback
        if (callback == null) {
            pendingCameraCaptureUri = null
            return
        }

        val uris = mutableListOf<Uri>()
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK) {
            when {
                data?.clipData != null -> {
                    val clip = data.clipData!!
                    for (i in 0 until clip.itemCount) {
                        uris.add(clip.getItemAt(i).uri)
                    }
                }
                data?.data != null -> uris.add(data.data!!)
                pendingCameraCaptureUri != null -> uris.add(pendingCameraCaptureUri!!)
            }
        }

        pendingCameraCaptureUri = null
        filePathCallback?.onReceiveValue(if (uris.isNotEmpty()) uris.toTypedArray() else null)
        filePathCallback = null
    }

    /**
     * Finishes the WebView media request parked by ChromeClient.onPermissionRequest, granting all
     * its resources on approval and denying it otherwise. After a denial, a false rationale flag
     * brings up a dialog with a settings shortcut, and a true flag brings up a short toast.
     */
    private fun handleCameraPermissionResult(granted: Boolean) {
        val request = pendingPermissionRequest
        pendingPermissionRequest = null
        if (granted) {
            try { request?.grant(request.resources) } catch (_: Exception) { }
        } else {
            try { request?.deny() } catch (_: Exception) { }
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                AlertDialog.Builder(this)
                    .setTitle("Camera Permission Needed")
                    .setMessage("Camera access was denied. Enable Camera in WeltaLin App Settings to scan QR codes, or use the QR photo option.")
                    .setPositiveButton("Open Settings") { _, _ -> openAppPermissionSettingsScreen() }
                    .setNegativeButton("Cancel", null)
                    .show()
            } else {
                Toast.makeText(this, "Camera permission is required to scan QR codes", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * On grant it creates the channel and refreshes the push token with the flag set to true. It
     * then schedules the sync job, enabled when hub watches or an auth token are stored, polls
     * once on the executor, and sends 'weltalin:android-notification-permission' to the page. On
     * denial it shows the settings dialog only on Android 13+ when no rationale would be shown;
     * every other denial gets a toast.
     */
    private fun handleNotificationPermissionResult(granted: Boolean) {
        if (granted) {
            HubNotificationHelper.ensureNotificationChannel(this)
            HubNotificationHelper.refreshAndRegisterFcmToken(applicationContext, true)
            val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val hasWatches = prefs.getBoolean(HubNotificationHelper.KEY_HUB_HAS_WATCHES, false)
            val hasAuth = !prefs.getString(KEY_AUTH_TOKEN, "").isNullOrBlank()
            HubNotificationHelper.scheduleSyncJob(applicationContext, hasWatches || hasAuth)
            backgroundExecutor.execute { notificationSyncRun(this) }
            if (webViewInitialized && !isFinishing && !isDestroyed) {
                webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('weltalin:android-notification-permission',{detail:{granted:true}}));",
                    null,
                )
            }
            Toast.makeText(
                this,
                "Notifications enabled! You'll be notified when requested labs are uploaded.",
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            ) {
                AlertDialog.Builder(this)
                    .setTitle("Enable Notifications")
                    .setMessage("Notification permission is off. Allow notifications in WeltaLin App Settings so you get alerted as soon as requested labs are uploaded.")
                    .setPositiveButton("Open Settings") { _, _ -> openNotificationSettingsScreen() }
                    .setNegativeButton("Not Now", null)
                    .show()
            } else {
                Toast.makeText(this, "Allow notifications so WeltaLin can alert you when files are uploaded.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Opens this app's notification settings. If no activity handles that action, it opens the app
     * details screen instead.
     */
    private fun openNotificationSettingsScreen() {
        try {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            }
            startActivity(intent)
        } catch (_: Exception) {
            openAppPermissionSettingsScreen()
        }
    }

    /**
     * Tells the page the outcome through 'weltalin:android-local-network-permission', with granted
     * true only when every requested permission was granted. An empty result map counts as
     * granted, since all() over no values is true. On a denial it shows a settings dialog when any
     * denied permission would show no rationale, and a toast otherwise.
     */
    private fun handleLocalNetworkPermissionResult(result: Map<String, Boolean>) {
        val allGranted = result.values.all { it }
        if (webViewInitialized && !isFinishing && !isDestroyed) {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('weltalin:android-local-network-permission',{detail:{granted:${allGranted}}}));",
                null,
            )
        }
        if (!allGranted) {
            val shouldSendToSettings = result.any { (permission, granted) ->
                !granted && !shouldShowRequestPermissionRationale(permission)
            }
            if (shouldSendToSettings) {
                AlertDialog.Builder(this)
                    .setTitle("Allow Local Network Access")
                    .setMessage("Android requires 'Nearby devices' / 'Local network' permission for offline LAN transfers. Allow it in App Settings -> Permissions.")
                    .setPositiveButton("Open App Settings") { _, _ -> openAppPermissionSettingsScreen() }
                    .setNegativeButton("Not Now", null)
                    .show()
            } else {
                Toast.makeText(this, "Allow Nearby Devices / Local Network access for offline transfers.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Builds the list to request. NEARBY_WIFI_DEVICES is added on Android 13+ when not held.
     * ACCESS_LOCAL_NETWORK is added only if the platform defines it: getPermissionInfo throws for
     * an unknown name, and the catch turns that into null.
     */
    private fun getMissingLocalNetworkPermissions(): List<String> {
        val missing = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES)
            != PackageManager.PERMISSION_GRANTED
        ) {
            missing.add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
        val localNetworkPermission = try {
            packageManager.getPermissionInfo("android.permission.ACCESS_LOCAL_NETWORK", 0)
        } catch (_: Exception) {
            null
        }
        if (localNetworkPermission != null &&
            ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_LOCAL_NETWORK")
            != PackageManager.PERMISSION_GRANTED
        ) {
            missing.add("android.permission.ACCESS_LOCAL_NETWORK")
        }
        return missing
    }

    /**
     * Returns true at once when nothing is missing. Otherwise it returns false and posts the
     * request to the main thread, because the bridge calls it from a non-UI thread. The answer
     * reaches the page later as the event from handleLocalNetworkPermissionResult.
     */
    internal fun ensureLocalNetworkPermissions(): Boolean {
        val missing = getMissingLocalNetworkPermissions()
        if (missing.isEmpty()) return true
        mainHandler.post {
            try {
                localNetworkPermissionLauncher.launch(missing.toTypedArray())
            } catch (_: Exception) { }
        }
        return false
    }

    // --------------------------------------------------------------------------------------------
    // Lifecycle
    // --------------------------------------------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HubNotificationHelper.ensureNotificationChannel(this)
        HubNotificationHelper.refreshAndRegisterFcmToken(applicationContext)
        // Paired with the single decrement in onDestroy; the count decides when the server
        // singleton stops.
        activeActivityCount.incrementAndGet()

        // Match app color -- white status bar
        window.statusBarColor         = Color.WHITE
        window.navigationBarColor     = Color.WHITE
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true

        setContentView(R.layout.activity_main)

        initViews()
        // Starts the server and picks the first URL on the executor. The WebView itself is set up
        // later by ensureWebViewInitialized, which opens the URL chosen here if it is already
        // stored.
        startBackgroundInitialization(intent)

        // Fallback timers: the launch animation counts as done at 2400ms,
        // and the splash is force-dismissed at 4800ms.
        setupSplashAnimation()
        mainHandler.postDelayed({ onLaunchAnimationTimer() }, 2400)
        mainHandler.postDelayed({ onLaunchFallbackTimer() }, 4800)
    }

    /**
     * Marks the animation done even if it is still playing, and sets up the WebView. The splash is
     * dismissed only if webUiReady is already true.
     */
    private fun onLaunchAnimationTimer() {
        launchAnimDone = true
        ensureWebViewInitialized()
        tryDismissSplashOverlay()
    }

    /**
     * Treats both dismissal conditions as met and forces dismissal even if the page never
     * finished. The splashDismissed check in tryDismissSplashOverlay and dismissSplashOverlay
     * stops a second dismissal from running.
     */
    private fun onLaunchFallbackTimer() {
        webUiReady = true
        launchAnimDone = true
        ensureWebViewInitialized()
        tryDismissSplashOverlay(forceDismiss = true)
    }

    /**
     * setIntent makes later getIntent calls return the newest intent. The open path is checked
     * here on the main thread. The rest, including copying shared files, runs on the executor
     * after any earlier startup task.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        val openPath = intent.getStringExtra(EXTRA_OPEN_PATH)
            ?.trim()
            ?.takeIf { it.startsWith("/") }

        backgroundExecutor.execute { handleNewIntent(intent, openPath) }
    }

    /**
     * A share intent wins over an open path: when extractShareSessionFromIntent yields an id, the
     * page opens with ?shared_session=<id> and the path is ignored. Both cases store the URL in
     * pendingInitialUrl before posting the load, so ensureWebViewInitialized still opens it if the
     * WebView is not set up yet. With neither a share nor a path, nothing is loaded.
     */
    private fun handleNewIntent(intent: Intent, openPath: String?) {
        if (!WeltaLinServer.isServerAlive()) {
            startOfflineServer()
        }

        // Check if this is an Android share intent (SEND)
        val shareSessionId = extractShareSessionFromIntent(intent)
        if (shareSessionId != null) {
            pendingShareSessionId = shareSessionId
            val shareUrl = "http://127.0.0.1:8080/?shared_session=${shareSessionId}"
            pendingInitialUrl = shareUrl
            mainHandler.post { loadUrlIfWebReady(shareUrl) }
            return
        }

        openPath?.let { path ->
            val url = "http://127.0.0.1:8080${path}"
            pendingInitialUrl = url
            mainHandler.post { loadUrlOnNewIntentPath(url) }
        }
    }

    override fun onResume() {
        super.onResume()
        backgroundExecutor.execute { resumeBackgroundWork() }
    }

    /**
     * Runs on the executor on every resume. It restarts the server if it is not alive,
     * re-registers the stored push token, then polls for notifications, in that order.
     */
    private fun resumeBackgroundWork() {
        if (!WeltaLinServer.isServerAlive()) {
            startOfflineServer()
        }
        HubNotificationHelper.registerStoredFcmTokenWithServer(applicationContext)
        HubNotificationHelper.pollAndDispatch(applicationContext)
    }

    /**
     * Goes back through WebView history once the WebView is set up. At the first page, or before
     * setup, the default back handling applies.
     */
    override fun onBackPressed() {
        if (webViewInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Each destroy decrements exactly once. When the configuration is not changing, the decrement
     * happens inside the condition. When it is changing, the first operand short-circuits and the
     * else branch decrements. The server stops only for the last instance while it is finishing,
     * not on rotation. shutdownNow also interrupts any executor task in progress.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseSplashAnimation()
        backgroundExecutor.shutdownNow()
        if (!isChangingConfigurations && activeActivityCount.decrementAndGet() <= 0 && isFinishing) {
            WeltaLinServer.stopSingleton()
        } else if (isChangingConfigurations) {
            activeActivityCount.decrementAndGet()
        }
    }

    // --------------------------------------------------------------------------------------------
    // Setup
    // --------------------------------------------------------------------------------------------

    private fun initViews() {
        webView         = findViewById(R.id.webView)
        swipeRefresh    = findViewById(R.id.swipeRefresh)
        splashOverlay   = findViewById(R.id.splashOverlay)
        splashAnimView  = findViewById(R.id.splashAnimView)
        splashPosterImage = findViewById(R.id.splashPosterImage)

        ViewCompat.setOnApplyWindowInsetsListener(swipeRefresh) { view, insets ->
            val bar = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.ime() or
                    WindowInsetsCompat.Type.displayCutout()
            )
            // Padding is the combined inset of system bars, keyboard and cutout, so the bottom
            // padding grows to the keyboard height when it opens. The insets are returned
            // unchanged, so child views still receive them.
            view.setPadding(bar.left, bar.top, bar.right, bar.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(swipeRefresh)

        swipeRefresh.setOnRefreshListener {
            backgroundExecutor.execute { runDeferredUiAction(this) }
        }
    }

    /**
     * Before setup there is nothing to reload, so the spinner is stopped here. After a reload,
     * onPageFinished or onReceivedError stops it.
     */
    private fun reloadOrStopRefresh() {
        if (webViewInitialized) {
            webView.reload()
        } else {
            swipeRefresh.isRefreshing = false
        }
    }

    private fun startBackgroundInitialization(intent: Intent?) {
        val openPath = intent?.getStringExtra(EXTRA_OPEN_PATH)
            ?.trim()
            ?.takeIf { it.startsWith("/") }
        backgroundExecutor.execute { runBackgroundInitialization(intent, openPath) }
    }

    private fun runBackgroundInitialization(intent: Intent?, openPath: String?) {
        startOfflineServer()
        val shareSessionId = extractShareSessionFromIntent(intent)
        if (shareSessionId != null) {
            pendingShareSessionId = shareSessionId
        }
        startupReady = true
        val startUrl = when {
            shareSessionId != null -> "http://127.0.0.1:8080/?shared_session=$shareSessionId"
            openPath != null -> "http://127.0.0.1:8080$openPath"
            else -> "http://127.0.0.1:8080"
        }
        pendingInitialUrl = startUrl
        mainHandler.post { loadUrlIfWebReady(this, startUrl) }
    }

    /**
     * Member form used for share intents; unlike the companion form, it leaves
     * localRecoveryAttempted unchanged. It skips the load before setup or while finishing, relying
     * on pendingInitialUrl instead.
     */
    fun loadUrlIfWebReady(url: String) {
        if (!webViewInitialized || isFinishing || isDestroyed) {
            return
        }
        webView.loadUrl(url)
    }

    fun loadUrlOnNewIntentPath(url: String) {
        if (!webViewInitialized || isFinishing || isDestroyed) {
            return
        }
        webView.loadUrl(url)
    }

    /**
     * On Android 9+ the animation is decoded on its own thread, and the WebView is set up after
     * 1620ms whether or not decoding has finished. On older versions ImageDecoder is not
     * available, so the animation counts as done and the WebView is set up on the next main-loop
     * pass.
     */
    private fun setupSplashAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ::splashAnimView.isInitialized) {
            mainHandler.postDelayed({ ensureWebViewInitialized() }, 1620)
            Thread({ decodeSplashAnimation() }, "WeltaLinSplashDecode").start()
            return
        }
        launchAnimDone = true
        mainHandler.post { ensureWebViewInitialized() }
    }

    /**
     * Decodes the launch animation off the main thread, then shows it on the main thread only if
     * the splash is still up. An animated result plays, fades the poster out in 60ms and registers
     * SplashAnimationEndCallback. A still image counts as a finished animation at once. Any decode
     * failure leaves the poster in place, marks the animation done and runs the fallback path.
     */
    private fun decodeSplashAnimation() {
        try {
            val source = ImageDecoder.createSource(resources, R.raw.weltalin_launch_hd)
            val drawable = ImageDecoder.decodeDrawable(source, ImageHeaderListener())
            mainHandler.post {
                if (!splashDismissed && !isFinishing && !isDestroyed) {
                    splashAnimatedDrawable = drawable
                    if (drawable is AnimatedImageDrawable) {
                        // A repeat count of 0 plays the animation once with no repeats.
                        drawable.repeatCount = 0
                        drawable.registerAnimationCallback(SplashAnimationEndCallback(this))
                        splashAnimView.setImageDrawable(drawable)
                        splashAnimView.alpha = 1f
                        splashPosterImage.animate().alpha(0f).setDuration(60).start()
                        drawable.start()
                    } else {
                        splashAnimView.setImageDrawable(drawable)
                        splashAnimView.alpha = 1f
                        launchAnimDone = true
                        ensureWebViewInitialized()
                        tryDismissSplashOverlay()
                    }
                }
            }
        } catch (t: Throwable) {
            Log.w("WeltaLinSplash", "Animated WebP fallback to poster", t)
            launchAnimDone = true
            mainHandler.post { setupSplashAnimationFallback(this) }
        }
    }

    /**
     * Stops an animated drawable and detaches it from the view; AnimatedImageDrawable exists only
     * from Android 9, hence the version check. A second call finds nothing to stop.
     */
    private fun releaseSplashAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                (splashAnimatedDrawable as? AnimatedImageDrawable)?.stop()
            } catch (_: Throwable) { }
        }
        splashAnimatedDrawable = null
        if (::splashAnimView.isInitialized) {
            splashAnimView.setImageDrawable(null)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled     = true
            domStorageEnabled     = true
            databaseEnabled       = true
            allowFileAccess       = true
            allowContentAccess    = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort       = true
            loadWithOverviewMode  = true
            cacheMode             = WebSettings.LOAD_DEFAULT
            textZoom              = 100
            displayZoomControls   = false
            builtInZoomControls   = false
        }
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = true
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.setBackgroundColor(Color.parseColor("#FAF5E8"))

        webView.webViewClient   = MainActivityWebViewClient(this)
        webView.webChromeClient = MainActivityWebChromeClient(this)

        // Only the URL, Content-Disposition and MIME type are passed on. No callback id is given,
        // so downloads started this way send no state callback to the page.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            startFileDownload(url, contentDisposition, mimeType)
        }

        webView.addJavascriptInterface(WebAppInterface(this), "AndroidBridge")
    }

    /**
     * Runs setup and the first load only once, because the flag is set before setupWebView.
     * Callers include the 1620ms post, both launch timers and the decode paths. It opens
     * pendingInitialUrl if background initialization has stored it, else the loopback root, and
     * clears localRecoveryAttempted for that load.
     */
    internal fun ensureWebViewInitialized() {
        if (webViewInitialized || isFinishing || isDestroyed) return
        webViewInitialized = true
        setupWebView()
        localRecoveryAttempted = false
        val startUrl = pendingInitialUrl ?: "http://127.0.0.1:8080"
        webView.loadUrl(startUrl)
    }

    internal fun updateCurrentWebOrigin(url: String?) {
        if (url.isNullOrBlank()) return
        try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase() ?: return
            val authority = uri.authority ?: return
            if (authority.isBlank() || (scheme != "http" && scheme != "https")) return
            currentWebOrigin = "$scheme://$authority"
        } catch (_: Exception) {
            // Ignore malformed URL assignment and keep the previous origin.
        }
    }

    // --------------------------------------------------------------------------------------------
    // Server
    // --------------------------------------------------------------------------------------------

    internal fun startOfflineServer() {
        try {
            val handler = Handler(Looper.getMainLooper())
            val appContext = applicationContext
            server = WeltaLinServer.getOrStart(
                appContext = appContext,
                defaultPort = 8080,
                showNotification = { fileName ->
                    handler.post { showFriendDownloadToast(appContext, fileName) }
                }
            )
        } catch (e: Exception) {
            Log.e("WeltaLinServer", "Failed to start local server", e)
        }
    }

    /**
     * Sets splashDismissed on the calling thread so only the first caller gets past the guard,
     * then posts the fade. It returns early if initViews has not run.
     */
    private fun dismissSplashOverlay() {
        if (splashDismissed || !::splashOverlay.isInitialized) return
        splashDismissed = true

        mainHandler.post { fadeOutSplashOverlay() }
    }

    /**
     * Switches the bars from white to the page background color, then fades the overlay out over
     * 240ms. If the overlay is already hidden, only the animation is released.
     */
    private fun fadeOutSplashOverlay() {
        window.statusBarColor = Color.parseColor("#FAF5E8")
        window.navigationBarColor = Color.parseColor("#FAF5E8")

        if (splashOverlay.visibility == View.VISIBLE) {
            splashOverlay.animate()
                .alpha(0f)
                .setDuration(240)
                .withEndAction { hideSplashOverlayRun(this) }
                .start()
        } else {
            releaseSplashAnimation()
        }
    }

    /**
     * forceDismiss skips the readiness check; in this class it is passed only by
     * onLaunchFallbackTimer.
     */
    internal fun tryDismissSplashOverlay(forceDismiss: Boolean = false) {
        if (splashDismissed) return
        if (forceDismiss) {
            dismissSplashOverlay()
            return
        }
        // Dismiss only once the web UI is ready and the launch animation has finished.
        if (webUiReady && launchAnimDone) {
            dismissSplashOverlay()
        }
    }

    // --------------------------------------------------------------------------------------------
    // Helpers used by nested classes
    // --------------------------------------------------------------------------------------------

    private fun notifyWebAppUpdateState(state: String, progress: Int, message: String) {
        val quotedState = JSONObject.quote(state)
        val quotedMessage = JSONObject.quote(message)
        mainHandler.post { evaluateAppUpdateState(quotedState, progress, quotedMessage) }
    }

    /**
     * Expects already-quoted strings and a plain integer. The generated call is guarded, so a page
     * without window.__onAndroidAppUpdateState ignores it. Nothing is sent before WebView setup.
     */
    private fun evaluateAppUpdateState(quotedState: String, progress: Int, quotedMessage: String) {
        if (webViewInitialized && !isDestroyed) {
            try {
                webView.evaluateJavascript(
                    "window.__onAndroidAppUpdateState && window.__onAndroidAppUpdateState(" +
                        quotedState + "," + progress + "," + quotedMessage + ");",
                    null,
                )
            } catch (_: Exception) { }
        }
    }

    /**
     * Sends nothing for a null or blank callback id, which is the case for downloads started by
     * the WebView's own download listener. Quoting happens on the calling thread. The script runs
     * on the main thread and calls window.__onAndroidDownloadState only if the page defines it.
     */
    private fun notifyWebDownloadState(callbackId: String?, state: String, filename: String, message: String) {
        if (callbackId.isNullOrBlank()) return
        val quotedCallbackId = JSONObject.quote(callbackId)
        val quotedState = JSONObject.quote(state)
        val quotedFilename = JSONObject.quote(filename)
        val quotedMessage = JSONObject.quote(message)
        mainHandler.post {
            if (webViewInitialized && !isDestroyed) {
                try {
                    webView.evaluateJavascript(
                        "window.__onAndroidDownloadState && window.__onAndroidDownloadState(" +
                            quotedCallbackId + "," + quotedState + "," + quotedFilename + "," + quotedMessage + ");",
                        null,
                    )
                } catch (_: Exception) { }
            }
        }
    }

    /**
     * Resolves the APK URL against the online base from HubNotificationHelper, and absolute URLs
     * must share its origin. '/online-proxy/x.apk' becomes base + '/x.apk', other paths starting
     * with '/' are appended to the base, and anything else uses the fixed default APK path. The
     * download then runs on a new thread, hashing as it goes and reporting progress states to the
     * page.
     */
    private fun downloadAndInstallAppUpdate(apkUrl: String, checksumSha256: String) {
        if (appUpdateDownloadInFlight) return
        appUpdateDownloadInFlight = true
        val onlineBase = HubNotificationHelper.getOnlineBase(this).trimEnd('/')
        var downloadUrl = apkUrl.trim()
        if (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://")) {
            if (!isSameOrigin(downloadUrl, onlineBase)) {
                appUpdateDownloadInFlight = false
                notifyWebAppUpdateState("error", 0, "Update package must be downloaded from WeltaLin.")
                return
            }
        } else {
            downloadUrl = when {
                downloadUrl.startsWith("/online-proxy/") ->
                    onlineBase + "/" + downloadUrl.removePrefix("/online-proxy/")
                downloadUrl.startsWith("/") -> onlineBase + downloadUrl
                else -> "$onlineBase/download/WeltaLin.apk"
            }
        }
        val resolvedUrl = downloadUrl
        Thread {
            // The download goes to a temp name in the cache folder apk_updates. It is moved to the
            // final name only after the size and checksum checks pass, so a partly written file
            // never carries the APK name.
            val updateDir = File(cacheDir, "apk_updates")
            updateDir.mkdirs()
            val tempFile = File(updateDir, "WeltaLin-update.tmp")
            val apkFile = File(updateDir, "WeltaLin-update.apk")
            var conn: HttpURLConnection? = null
            try {
                notifyWebAppUpdateState("downloading", 0, "Connecting to WeltaLin...")
                val connection = openHttpDownloadConnection(resolvedUrl)
                conn = connection
                val status = connection.responseCode
                // The redirect helper returns a 3xx response after five hops, so too many
                // redirects also end here as an error.
                if (status !in 200..299) {
                    throw RuntimeException("Server returned HTTP $status")
                }
                val totalBytes = connection.contentLengthLong
                val digest = MessageDigest.getInstance("SHA-256")
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                var downloaded = 0L
                connection.inputStream.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        val buffer = ByteArray(16 * 1024)
                        // lastProgress starts at -1 and lastNotifyAt at 0, so the first chunk
                        // always sends an update: the 250ms test passes against time zero.
                        var lastProgress = -1
                        var lastNotifyAt = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            downloaded += read
                            // Capped at 99 so that 100 is left for the permission and install
                            // states. With a 5,000,000-byte body, 1,250,000 bytes read gives 25.
                            // An unknown length of -1 keeps progress at 0 and uses a message
                            // without a percentage.
                            val progress = if (totalBytes > 0L) {
                                (100L * downloaded / totalBytes).toInt().coerceAtMost(99)
                            } else {
                                0
                            }
                            val now = System.currentTimeMillis()
                            // Throttle progress updates to every 4% or 250ms.
                            if (progress != lastProgress && (progress - lastProgress >= 4 || now - lastNotifyAt >= 250L)) {
                                notifyWebAppUpdateState(
                                    "downloading",
                                    progress,
                                    if (totalBytes > 0L) "Downloading update... $progress%" else "Downloading update...",
                                )
                                lastProgress = progress
                                lastNotifyAt = now
                            }
                        }
                        output.flush()
                    }
                }
                // A body under 100,000 bytes is rejected even when no checksum was given.
                if (downloaded < 100_000L) {
                    throw RuntimeException("Downloaded update package is incomplete")
                }
                // Lowercase hex of the SHA-256 digest. An empty expected checksum skips the
                // comparison, and the comparison ignores case, so uppercase hex from the page also
                // matches.
                val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
                if (checksumSha256.isNotEmpty() && !actualHash.equals(checksumSha256, ignoreCase = true)) {
                    throw RuntimeException("Checksum mismatch \u2014 download may be corrupt")
                }
                if (apkFile.exists()) {
                    apkFile.delete()
                }
                // renameTo can fail, for example across file systems; in that case the temp file
                // is copied and then deleted.
                if (!tempFile.renameTo(apkFile)) {
                    tempFile.copyTo(apkFile)
                    tempFile.delete()
                }
                // Install steps run on the main thread and only while the activity is alive.
                // Without the install permission, the APK path is parked and the settings screen
                // opened, and handleUnknownSourcesResult picks the path up when that screen
                // returns.
                mainHandler.post {
                    if (!isFinishing && !isDestroyed) {
                        if (!packageManager.canRequestPackageInstalls()) {
                            pendingUpdateApkPath = apkFile.absolutePath
                            notifyWebAppUpdateState(
                                "permission_needed",
                                100,
                                "Enable 'Allow from this source' once to install update.",
                            )
                            try {
                                unknownSourcesLauncher.launch(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:$packageName"),
                                    )
                                )
                            } catch (e: Exception) {
                                notifyWebAppUpdateState("error", 0, e.message ?: "Could not open install settings")
                            }
                        } else {
                            launchApkInstallerIntent(apkFile)
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure removes the temp file, so a retry starts from zero. The APK file from
                // an earlier success is not touched here.
                try {
                    if (tempFile.exists()) {
                        tempFile.delete()
                    }
                } catch (_: Exception) { }
                Log.e("WeltaLinUpdate", "APK update download failed", e)
                notifyWebAppUpdateState("error", 0, e.message ?: "Update download failed")
            } finally {
                // Cleared in finally, so the page can retry after a failed download.
                appUpdateDownloadInFlight = false
                try { conn?.disconnect() } catch (_: Exception) { }
            }
        }.start()
    }

    private fun isSameOrigin(url: String, base: String): Boolean {
        return try {
            val target = URL(url)
            val reference = URL(base)
            val targetPort = if (target.port == -1) target.defaultPort else target.port
            val referencePort = if (reference.port == -1) reference.defaultPort else reference.port
            target.protocol.equals(reference.protocol, ignoreCase = true) &&
                target.host.equals(reference.host, ignoreCase = true) &&
                targetPort == referencePort
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Hands the APK to the system installer through a FileProvider content URI with a temporary
     * read grant. The authority '<package>.fileprovider' has to match a provider declared for the
     * app. It reports 'installing' before starting, and 'error' if the intent cannot be started.
     */
    private fun launchApkInstallerIntent(file: File) {
        try {
            val apkUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            notifyWebAppUpdateState("installing", 100, "Opening Android package installer...")
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("WeltaLinUpdate", "Failed to start APK installer", e)
            notifyWebAppUpdateState("error", 0, e.message ?: "Could not open installer")
        }
    }

    private fun normalizeDownloadUrl(rawUrl: String): String {
        var url = rawUrl.trim()
        val origin = currentWebOrigin.trimEnd('/').ifEmpty { "http://127.0.0.1:8080" }
        val onlineBase = HubNotificationHelper.getOnlineBase(this).trimEnd('/')
        when {
            url.startsWith("http://127.0.0.1:8080/online-proxy/") ->
                url = "$onlineBase/" + url.substringAfter("http://127.0.0.1:8080/online-proxy/")
            url.startsWith("http://localhost:8080/online-proxy/") ->
                url = "$onlineBase/" + url.substringAfter("http://localhost:8080/online-proxy/")
            url.startsWith("/online-proxy/") ->
                url = "$onlineBase/" + url.substringAfter("/online-proxy/")
            url.startsWith("/") ->
                url = origin + url
        }
        return url
    }

    private fun openHttpDownloadConnection(rawUrl: String): HttpURLConnection {
        var targetUrl = rawUrl
        var redirectCount = 0
        while (true) {
            val conn = URL(targetUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 120_000
            conn.instanceFollowRedirects = false
            val cookie = try {
                CookieManager.getInstance().getCookie(targetUrl)
            } catch (_: Exception) {
                null
            }
            if (!cookie.isNullOrBlank()) {
                conn.setRequestProperty("Cookie", cookie)
            }

            val code = conn.responseCode
            // After five followed redirects, the sixth 3xx response is handed back as is, and
            // callers treat it as an error status.
            if (code !in listOf(301, 302, 303, 307, 308) || redirectCount >= 5) {
                return conn
            }

            val location = conn.getHeaderField("Location")
            conn.disconnect()
            if (location.isNullOrBlank()) return conn
            targetUrl = URL(URL(targetUrl), location).toString()
            redirectCount++
        }
    }

    /**
     * Turns an ACTION_SEND or ACTION_SEND_MULTIPLE intent into a share session on the local
     * server. URIs from EXTRA_STREAM, clipData and the data URI go into an insertion-ordered set,
     * so a URI present in both the extra and the clip is copied once. Each URI is copied into a
     * fresh cache folder, and files, text, title and per-file errors go to createShareSession. Any
     * other intent, or a server that cannot start, gives null.
     */
    private fun extractShareSessionFromIntent(intent: Intent?): String? {
        if (intent == null) return null
        val action = intent.action ?: return null

        if (!action.equals(Intent.ACTION_SEND) && !action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            return null
        }

        // Reuses the held server or starts it, since this can run before startOfflineServer has
        // set the field. A failure is logged and returns null, so the intent is handled as a plain
        // launch.
        val activeServer = server ?: try {
            WeltaLinServer.getOrStart(
                appContext = applicationContext,
                defaultPort = 8080,
            ).also { server = it }
        } catch (e: Exception) {
            Log.e("WeltaLinShare", "Failed to start server for share intent", e)
            null
        } ?: return null

        val sharedUris = linkedSetOf<Uri>()
        if (action.equals(Intent.ACTION_SEND)) {
            // Android 13 adds the typed getParcelableExtra overloads; older versions use the
            // deprecated untyped ones.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_STREAM)
            }
            uri?.let { sharedUris.add(it) }
        } else {
            val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
            }
            uris?.let { sharedUris.addAll(it) }
        }

        val clip = intent.clipData
        if (clip != null) {
            for (index in 0 until clip.itemCount) {
                clip.getItemAt(index)?.uri?.let { sharedUris.add(it) }
            }
        }
        intent.data?.let { sharedUris.add(it) }

        // Clip text is used only when there is no EXTRA_TEXT and no URI at all, and the first
        // non-blank clip item wins.
        var text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        if (text.isBlank() && sharedUris.isEmpty() && clip != null) {
            for (index in 0 until clip.itemCount) {
                val clipText = clip.getItemAt(index)?.text?.toString()
                if (!clipText.isNullOrBlank()) {
                    text = clipText
                    break
                }
            }
        }
        // orEmpty applies to the EXTRA_TITLE lookup, so the title is the subject, else the title
        // extra, else an empty string.
        val title = intent.getStringExtra(Intent.EXTRA_SUBJECT)
            ?: intent.getStringExtra(Intent.EXTRA_TITLE)
            .orEmpty()

        // Each call gets its own folder under share_sessions, named by the current time in
        // milliseconds.
        val sessionDir = File(File(cacheDir, "share_sessions"), System.currentTimeMillis().toString())
        sessionDir.mkdirs()

        val sharedFiles = mutableListOf<ShareSessionFile>()
        val shareErrors = mutableListOf<String>()
        // index is the position in the URI set, so numbering in file names is kept even when an
        // earlier URI fails.
        sharedUris.forEachIndexed { index, uri ->
            val mimeType = try {
                contentResolver.getType(uri) ?: "application/octet-stream"
            } catch (error: Exception) {
                Log.w("WeltaLinShare", "Could not read shared URI: $uri", error)
                shareErrors.add("Could not read \"shared file\": ${error.message ?: "permission denied"}")
                // A URI whose type cannot be read gets an error entry and is not copied.
                return@forEachIndexed
            }
            // The name comes from the provider's display name. Failing that, it is 'shared_file_N'
            // plus an extension guessed from the MIME type, so a nameless second URI of type
            // image/png becomes 'shared_file_2.png'.
            val rawName = resolveDisplayName(uri)?.takeIf { it.isNotBlank() } ?: run {
                val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                if (extension.isNullOrBlank()) "shared_file_${index + 1}" else "shared_file_${index + 1}.$extension"
            }
            // Path separators are replaced, so the name cannot point outside sessionDir.
            val displayName = rawName.replace(Regex("[/\\\\]"), "_")
            try {
                // The index prefix keeps two shared files named 'a.txt' apart as '0__a.txt' and
                // '1__a.txt'.
                val targetFile = File(sessionDir, "${index}__$displayName")
                // A file link into this app's own storage is not read, so its private files never reach a session.
                val privateFile = uri.scheme == "file" &&
                    File(uri.path.orEmpty()).canonicalPath.startsWith(File(applicationInfo.dataDir).canonicalPath + File.separator)
                // Other links try the content resolver first. A file: path is opened directly only
                // when that returns null. A private file link gets the read-access error message.
                val stream = if (privateFile) null else contentResolver.openInputStream(uri)
                    ?: uri.takeIf { it.scheme == "file" }?.path
                        ?.takeIf { it.isNotBlank() }
                        ?.let { FileInputStream(File(it)) }
                if (stream == null) {
                    shareErrors.add("Android did not provide read access to \"$displayName\".")
                } else {
                    stream.use { input ->
                        targetFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    if (targetFile.exists()) {
                        sharedFiles.add(ShareSessionFile(displayName, mimeType, targetFile))
                    }
                }
            } catch (error: Exception) {
                Log.w("WeltaLinShare", "Could not read shared URI: $uri", error)
                shareErrors.add("Could not read \"$rawName\": ${error.message ?: "permission denied"}")
            }
        }

        // Clearing the action makes a repeat call with the same Intent return null at the action
        // check, so one share does not turn into two sessions.
        intent.action = null
        // A session is still created when only errors were collected, so the page can show them.
        if (sharedFiles.isEmpty() && text.isBlank() && shareErrors.isEmpty()) return null

        return activeServer.createShareSession(
            files = sharedFiles,
            text = text,
            title = title,
            errors = shareErrors,
        )
    }

    /**
     * Uses the provider's DISPLAY_NAME first. If the query fails, finds no row or lacks the
     * column, it uses the last path segment, cut after any remaining '/'.
     */
    private fun resolveDisplayName(uri: Uri): String? {
        try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) return cursor.getString(index)
                }
            }
        } catch (_: Exception) { }
        return uri.lastPathSegment?.substringAfterLast('/')
    }

    /**
     * A specific Content-Type wins after parameters are dropped and it is lowercased: 'Text/HTML;
     * charset=UTF-8' gives 'text/html'. A generic or missing type falls to the extension. zip and
     * pdf are fixed, others go through MimeTypeMap, the listed source and data extensions become
     * text/plain, and everything else is application/octet-stream.
     */
    private fun resolveMimeTypeForFilename(filename: String, contentTypeHeader: String?): String {
        val headerMime = contentTypeHeader
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase()
        if (!headerMime.isNullOrBlank() &&
            headerMime != "application/octet-stream" &&
            headerMime != "*/*"
        ) {
            return headerMime
        }

        val ext = filename.substringAfterLast('.', "").lowercase()
        if (ext == "zip") return "application/zip"
        if (ext == "pdf") return "application/pdf"
        if (ext.isNotEmpty()) {
            val mapped = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            if (!mapped.isNullOrBlank() && mapped != "*/*") return mapped
            if (ext in listOf(
                    "c", "cpp", "cc", "h", "hpp", "py", "java", "kt", "js", "ts",
                    "json", "md", "csv", "txt", "sql", "sh", "xml", "yml", "yaml"
                )
            ) {
                return "text/plain"
            }
        }
        return "application/octet-stream"
    }

    /**
     * Replaces characters not allowed in file names, and line breaks, with '_', then strips
     * leading and trailing dots, so '..report?.pdf' becomes 'report_.pdf'. A null name, or one
     * that ends up empty such as ' . ', returns the fallback.
     */
    private fun sanitizeDownloadFilename(rawName: String?, fallback: String): String {
        val cleaned = rawName.orEmpty()
            .trim()
            .replace(Regex("[/\\\\:*?\"<>|\\r\\n]"), "_")
            .trim('.')
        return cleaned.ifBlank { fallback }
    }

    /**
     * Runs on the main thread, called from the bridge. The name comes from the page, else the
     * 'name' query parameter, else a fixed zip name for paths ending in '/zip', else URLUtil's
     * guess. It is sanitized and sets the MIME type. The request is parked, the system
     * create-document picker opens with that name, and the download starts only in
     * handleSaveLocationResult.
     */
    private fun launchSaveLocationPicker(
        url: String,
        filename: String?,
        mimeHint: String?,
        callbackId: String,
    ) {
        val normalizedUrl = normalizeDownloadUrl(url)
        if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
            Toast.makeText(this, "Direct link download unavailable for this preview", Toast.LENGTH_SHORT).show()
            notifyWebDownloadState(
                callbackId,
                "error",
                filename ?: "file",
                "Unsupported download URL",
            )
            return
        }

        val uri = Uri.parse(normalizedUrl)
        val fromQuery = uri.getQueryParameter("name")?.takeIf { it.isNotBlank() }
        val displayName = sanitizeDownloadFilename(
            filename ?: fromQuery ?: when {
                uri.path?.endsWith("/zip") == true -> "WeltaLin_Files.zip"
                else -> URLUtil.guessFileName(normalizedUrl, null, mimeHint)
            },
            "WeltaLin_Download",
        )
        val mimetype = resolveMimeTypeForFilename(displayName, mimeHint)

        pendingSaveRequest = PendingSaveRequest(
            url = normalizedUrl,
            filename = displayName,
            mimetype = mimetype,
            callbackId = callbackId,
        )

        try {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = mimetype
                putExtra(Intent.EXTRA_TITLE, displayName)
            }
            saveLocationLauncher.launch(intent)
        } catch (e: Exception) {
            // Clears the parked request so a later, unrelated picker result cannot act on it.
            pendingSaveRequest = null
            Log.e("WeltaLinDownload", "Could not open save location picker", e)
            Toast.makeText(this, "Could not open folder picker: ${e.message}", Toast.LENGTH_LONG).show()
            notifyWebDownloadState(
                callbackId,
                "error",
                displayName,
                e.message ?: "Could not open folder picker",
            )
        }
    }

    /**
     * Streams the URL into the document the user created. The reported name is read from the
     * document itself, since the user may rename it in the picker, and falls back to the requested
     * name. Network and write work run on a new thread, and results reach the user by toast and
     * the page by download state.
     */
    private fun downloadUrlToDocumentUri(
        urlString: String,
        fallbackName: String,
        mimeHint: String,
        destinationUri: Uri,
        callbackId: String,
    ) {
        val queriedName = try {
            applicationContext.contentResolver.query(
                destinationUri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) cursor.getString(index) else null
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
        val displayName = sanitizeDownloadFilename(queriedName, fallbackName)

        Toast.makeText(
            this,
            "Saving $displayName to selected location...",
            Toast.LENGTH_SHORT,
        ).show()

        Thread {
            var conn: HttpURLConnection? = null
            var completed = false
            try {
                val connection = openHttpDownloadConnection(urlString)
                conn = connection
                val status = connection.responseCode
                if (status !in 200..299) throw IOException("Server returned HTTP $status")

                // A null stream from the resolver becomes an IOException, so the cleanup below
                // still runs.
                val output = applicationContext.contentResolver.openOutputStream(destinationUri)
                    ?: throw IOException("Could not open selected destination for writing")
                output.use { stream ->
                    connection.inputStream.use { input ->
                        input.copyTo(stream, bufferSize = 32 * 1024)
                    }
                    stream.flush()
                }
                completed = true

                mainHandler.post { showDownloadUrlSavedToast(this, displayName) }
                notifyWebDownloadState(
                    callbackId,
                    "success",
                    displayName,
                    "Saved $displayName to selected location",
                )
            } catch (e: Exception) {
                Log.e("WeltaLinDownload", "Save at location failed: $urlString", e)
                // completed is set only after the copy is flushed. A failed transfer therefore
                // deletes the empty or partial document the picker created, and errors from that
                // deletion are ignored.
                if (!completed) {
                    try {
                        DocumentsContract.deleteDocument(applicationContext.contentResolver, destinationUri)
                    } catch (_: Exception) {
                        // Best-effort cleanup only.
                    }
                }
                mainHandler.post { showDownloadUrlErrorToast(this, e) }
                notifyWebDownloadState(
                    callbackId,
                    "error",
                    displayName,
                    e.message ?: "Download failed",
                )
            } finally {
                try { conn?.disconnect() } catch (_: Exception) { }
            }
        }.start()
    }

    /**
     * Entry point for WebView downloads and for direct downloads from the bridge. On Android 10+
     * it streams the file into MediaStore Downloads on a new thread, reporting 'success' after the
     * data is written. Older versions enqueue a DownloadManager request and report 'success' as
     * soon as it is queued. URLs that are not http(s) after normalization are refused with an
     * error.
     */
    internal fun startFileDownload(
        url: String,
        contentDisposition: String? = null,
        mimeType: String? = null,
        requestedName: String? = null,
        callbackId: String? = null,
    ) {
        val normalizedUrl = normalizeDownloadUrl(url)
        if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
            Toast.makeText(this, "Direct link download unavailable for this preview", Toast.LENGTH_SHORT).show()
            notifyWebDownloadState(
                callbackId,
                "error",
                requestedName ?: "file",
                "Unsupported download URL",
            )
            return
        }

        try {
            val parsedUri = Uri.parse(normalizedUrl)
            val fromQuery = parsedUri.getQueryParameter("name")?.takeIf { it.isNotBlank() }
            val fromDisposition = extractFilenameFromDisposition(contentDisposition)
                ?.takeIf { it.isNotBlank() }
            // Name order before the request: the page name, the 'name' query parameter, the
            // Content-Disposition filename, a fixed zip name for paths ending in '/zip', then
            // URLUtil's guess.
            val suggestedFilename = when {
                !requestedName.isNullOrBlank() -> requestedName
                fromQuery != null -> fromQuery
                fromDisposition != null -> fromDisposition
                parsedUri.path?.endsWith("/zip") == true -> "WeltaLin_Files.zip"
                else -> URLUtil.guessFileName(normalizedUrl, contentDisposition, mimeType ?: "application/octet-stream")
            }
            val filename = sanitizeDownloadFilename(suggestedFilename, "WeltaLin_Download")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Toast.makeText(this, "Downloading $filename...", Toast.LENGTH_SHORT).show()
                Thread {
                    var conn: HttpURLConnection? = null
                    var insertedUri: Uri? = null
                    try {
                        val connection = openHttpDownloadConnection(normalizedUrl)
                        conn = connection
                        val status = connection.responseCode
                        if (status !in 200..299) {
                            throw IOException("Server returned HTTP $status")
                        }
                        val headerName = extractFilenameFromDisposition(connection.getHeaderField("Content-Disposition"))
                            ?.takeIf { it.isNotBlank() }
                        // After the response, the server's Content-Disposition outranks the
                        // earlier guess but not the page name or the query parameter.
                        val finalName = sanitizeDownloadFilename(
                            requestedName ?: fromQuery ?: headerName ?: filename,
                            "WeltaLin_Download",
                        )
                        // The response's Content-Type is preferred over the type the WebView
                        // reported.
                        val mimetype = resolveMimeTypeForFilename(finalName, connection.contentType ?: mimeType)

                        val values = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, finalName)
                            put(MediaStore.MediaColumns.MIME_TYPE, mimetype)
                            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                            // IS_PENDING 1 hides the entry from other apps while it is written;
                            // the update after the copy sets it back to 0.
                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                        }
                        val resolver = applicationContext.contentResolver
                        val destinationUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                            ?: throw IOException("Could not create Downloads entry")
                        insertedUri = destinationUri
                        resolver.openOutputStream(destinationUri)?.use { output ->
                            connection.inputStream.use { input ->
                                input.copyTo(output, bufferSize = 32 * 1024)
                            }
                            output.flush()
                        } ?: throw IOException("Could not open Downloads stream")

                        val doneValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.IS_PENDING, 0)
                        }
                        resolver.update(destinationUri, doneValues, null, null)

                        mainHandler.post { showSavedToDownloadsToast(this, finalName) }
                        notifyWebDownloadState(
                            callbackId,
                            "success",
                            finalName,
                            "Saved to Downloads: $finalName",
                        )
                    } catch (e: Exception) {
                        Log.e("WeltaLinDownload", "Direct download failed: $normalizedUrl", e)
                        // Deletes the pending entry, so a failed download leaves no empty file in
                        // Downloads.
                        insertedUri?.let { pendingUri ->
                            try {
                                applicationContext.contentResolver.delete(pendingUri, null, null)
                            } catch (_: Exception) { }
                        }
                        mainHandler.post { showStartFileDownloadErrorToast(this, e) }
                        // Failure reports use the name chosen before the request, since finalName
                        // is out of scope here.
                        notifyWebDownloadState(
                            callbackId,
                            "error",
                            filename,
                            e.message ?: "Download failed",
                        )
                    } finally {
                        try { conn?.disconnect() } catch (_: Exception) { }
                    }
                }.start()
                return
            }

            // DownloadManager saves under Downloads with the sanitized name and shows a
            // notification when it completes.
            val request = DownloadManager.Request(parsedUri).apply {
                setTitle(filename)
                setDescription("Downloading from WeltaLin")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            }

            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)

            Toast.makeText(this, "Downloading $filename...", Toast.LENGTH_SHORT).show()
            notifyWebDownloadState(
                callbackId,
                "success",
                filename,
                "Downloading $filename to Downloads",
            )

        } catch (e: Exception) {
            // Covers failures on the calling thread only, such as URI parsing or enqueue errors;
            // errors on the download thread are handled inside that thread.
            Toast.makeText(this, "Download failed: ${e.message}", Toast.LENGTH_SHORT).show()
            notifyWebDownloadState(
                callbackId,
                "error",
                requestedName ?: "file",
                e.message ?: "Download failed",
            )
        }
    }

    /**
     * Prefers the extended filename* form: "attachment; filename*=UTF-8''a%20b.pdf" gives 'a
     * b.pdf'. That pattern accepts only the UTF-8 charset. If the form is absent or cannot be
     * decoded, the plain form is read with or without quotes, so 'filename="report.pdf"' gives
     * 'report.pdf'.
     */
    private fun extractFilenameFromDisposition(contentDisposition: String?): String? {
        if (contentDisposition.isNullOrBlank()) return null
        val starPattern = Pattern.compile(
            "filename\\*=UTF-8''([^;]+)",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
        )
        val starMatcher = starPattern.matcher(contentDisposition)
        if (starMatcher.find()) {
            try {
                return URLDecoder.decode(starMatcher.group(1).trim(), "UTF-8")
            } catch (_: Exception) { }
        }
        val pattern = Pattern.compile(
            "filename=\"?([^\";]+)\"?",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
        )
        val matcher = pattern.matcher(contentDisposition)
        if (matcher.find()) return matcher.group(1).trim()
        return null
    }

    /**
     * Opens this app's system details page, where its permissions can be changed. If no activity
     * can open it, nothing happens.
     */
    fun openAppPermissionSettingsScreen() {
        try {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null),
                )
            )
        } catch (_: Exception) { }
    }

    // --------------------------------------------------------------------------------------------
    // Nested classes
    // --------------------------------------------------------------------------------------------

    class WebAppInterface(private val activity: MainActivity) {

        // Named forms of the bridge's callbacks, as the Java task classes call them.
        companion object {
            /**
             * Trims the name and turns an empty one into null, so launchSaveLocationPicker falls
             * through to the query parameter and URL guesses.
             */
            @JvmStatic fun downloadAtLocationRun(bridge: WebAppInterface, safeUrl: String, filename: String?, mimeHint: String?, safeCallbackId: String) =
                bridge.activity.launchSaveLocationPicker(safeUrl, filename?.trim()?.takeIf { it.isNotEmpty() }, mimeHint, safeCallbackId)
            @JvmStatic fun downloadDirectRun(bridge: WebAppInterface, safeUrl: String, filename: String?, mimeHint: String?, safeCallbackId: String) =
                bridge.activity.startFileDownload(safeUrl, null, mimeHint, filename?.trim()?.takeIf { it.isNotEmpty() }, safeCallbackId)
            @JvmStatic fun shareTextRun(title: String, bridge: WebAppInterface, body: String) = bridge.openShareSheet(title, body)
            @JvmStatic fun shareFilesFromJsonRun(filesJson: String, bridge: WebAppInterface, fallbackUrl: String) =
                bridge.shareFilesNow(filesJson, fallbackUrl)
            /**
             * Re-registers the stored push token with the flag set to true. saveAuthSessionRun
             * calls this same method, so saving and clearing a session end in the same
             * registration.
             */
            @JvmStatic fun clearAuthSessionRun(bridge: WebAppInterface) {
                HubNotificationHelper.registerStoredFcmTokenWithServer(bridge.activity.applicationContext, true)
            }
            @JvmStatic fun saveAuthSessionRun(bridge: WebAppInterface) = clearAuthSessionRun(bridge)
            /**
             * The same registration as above, but without the flag.
             */
            @JvmStatic fun syncHubWatchConfigRun(bridge: WebAppInterface) {
                HubNotificationHelper.registerStoredFcmTokenWithServer(bridge.activity.applicationContext)
            }
            @JvmStatic fun openUnknownSourcesSettings(bridge: WebAppInterface) = bridge.openUnknownSourcesSettings()
            @JvmStatic fun showShareFilesToast(bridge: WebAppInterface) {
                Toast.makeText(bridge.activity, "Could not prepare files for sharing", Toast.LENGTH_SHORT).show()
            }
            @JvmStatic fun showPreparingFilesToast(bridge: WebAppInterface) {
                Toast.makeText(bridge.activity, "Preparing files to share...", Toast.LENGTH_SHORT).show()
            }
            @JvmStatic fun notifyUiReadyRun(bridge: WebAppInterface) = bridge.activity.tryDismissSplashOverlay()
            @JvmStatic fun openAppPermissionSettingsRun(bridge: WebAppInterface) = bridge.activity.openAppPermissionSettingsScreen()
            @JvmStatic fun requestNotificationPermissionRun(bridge: WebAppInterface) = bridge.promptNotificationPermission()
            @JvmStatic fun openNotificationSettingsFromWeb(bridge: WebAppInterface, dialog: DialogInterface?, which: Int) =
                bridge.openNotificationSettings()
        }

        @android.webkit.JavascriptInterface
        fun hideOfflineBanner() {
        }

        @android.webkit.JavascriptInterface
        fun showOfflineTransferCreated(code: String, url: String) {
        }

        /**
         * Called by the page on a non-UI bridge thread. It marks webUiReady only after
         * onPageFinished has run and while the splash is still up. It then posts the dismissal to
         * the main thread, where launchAnimDone must also be true.
         */
        @android.webkit.JavascriptInterface
        fun notifyUiReady() {
            activity.uiReadyNotified = true
            if (activity.pageFinishedForSplash && !activity.splashDismissed) {
                activity.webUiReady = true
                activity.mainHandler.post {
                    activity.tryDismissSplashOverlay()
                }
            }
        }

        /**
         * Returns true only when nothing is missing. False means a request was posted, and the
         * page should wait for the local-network event.
         */
        @android.webkit.JavascriptInterface
        fun requestLocalNetworkAccess(): Boolean {
            return activity.ensureLocalNetworkPermissions()
        }

        @android.webkit.JavascriptInterface
        fun openAppPermissionSettings() {
            activity.mainHandler.post {
                activity.openAppPermissionSettingsScreen()
            }
        }

        /**
         * Builds the link from the online base and opens it in an external app on the main thread.
         * If no app can open it, a toast is shown.
         */
        @android.webkit.JavascriptInterface
        fun openAppDownloadPage() {
            val onlineBase = HubNotificationHelper.getOnlineBase(activity.applicationContext).trimEnd('/')
            activity.mainHandler.post {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$onlineBase/app.html")))
                } catch (e: Exception) {
                    Toast.makeText(activity, "Could not open browser: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * Returns a JSON object string with versionName and versionCode, as given by
         * HubNotificationHelper.
         */
        @android.webkit.JavascriptInterface
        fun getAppVersionInfo(): String {
            val (versionName, versionCode) = HubNotificationHelper.getAppVersionInfo(activity.applicationContext)
            return JSONObject().apply {
                put("versionName", versionName)
                put("versionCode", versionCode)
            }.toString()
        }

        /**
         * An empty URL is reported as an error at once; with a blank callback id the page hears
         * nothing. Valid calls move to the main thread, because the picker launch and toasts need
         * it.
         */
        @android.webkit.JavascriptInterface
        fun downloadAtLocation(url: String?, filename: String?, mimeHint: String?, callbackId: String?) {
            val safeUrl = url?.trim().orEmpty()
            val safeCallbackId = callbackId?.trim().orEmpty()
            if (safeUrl.isEmpty()) {
                activity.notifyWebDownloadState(
                    safeCallbackId,
                    "error",
                    filename ?: "file",
                    "Invalid download URL",
                )
                return
            }
            activity.mainHandler.post { downloadAtLocationRun(this, safeUrl, filename, mimeHint, safeCallbackId) }
        }

        /**
         * Same checks as downloadAtLocation, then startFileDownload runs on the main thread with
         * no Content-Disposition. A name given by the page outranks every other name source.
         */
        @android.webkit.JavascriptInterface
        fun downloadDirect(url: String?, filename: String?, mimeHint: String?, callbackId: String?) {
            val safeUrl = url?.trim().orEmpty()
            val safeCallbackId = callbackId?.trim().orEmpty()
            if (safeUrl.isEmpty()) {
                activity.notifyWebDownloadState(
                    safeCallbackId,
                    "error",
                    filename ?: "file",
                    "Invalid download URL",
                )
                return
            }
            activity.mainHandler.post { downloadDirectRun(this, safeUrl, filename, mimeHint, safeCallbackId) }
        }

        /**
         * A blank path means the default APK path, and a blank checksum turns the hash check off.
         * The call returns at once. The download runs on its own thread, and a call made while one
         * is running is ignored.
         */
        @android.webkit.JavascriptInterface
        fun startAppUpdateInstall(apkPath: String?, checksumSha256: String?) {
            val path = apkPath?.trim().orEmpty().ifEmpty { "/download/WeltaLin.apk" }
            val checksum = checksumSha256?.trim().orEmpty()
            activity.downloadAndInstallAppUpdate(path, checksum)
        }

        /**
         * Returns true only when the parked APK still exists and the install permission is now
         * held; the installer launch is then posted. A missing file clears the path and returns
         * false. Without the permission, the settings screen is reopened and false is returned,
         * leaving the path for handleUnknownSourcesResult.
         */
        @android.webkit.JavascriptInterface
        fun retryPendingAppUpdateInstall(): Boolean {
            val path = activity.pendingUpdateApkPath ?: return false
            val file = File(path)
            if (!file.exists()) {
                activity.pendingUpdateApkPath = null
                return false
            }
            if (activity.packageManager.canRequestPackageInstalls()) {
                activity.pendingUpdateApkPath = null
                activity.mainHandler.post {
                    activity.launchApkInstallerIntent(file)
                }
                return true
            }
            activity.mainHandler.post { openUnknownSourcesSettings() }
            return false
        }

        /**
         * Uses the activity's launcher so the result comes back to handleUnknownSourcesResult.
         */
        private fun openUnknownSourcesSettings() {
            try {
                activity.unknownSourcesLauncher.launch(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    )
                )
            } catch (_: Exception) { }
        }

        /**
         * Returns an empty string, not null, when no token is stored.
         */
        @android.webkit.JavascriptInterface
        fun getAuthToken(): String {
            return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_AUTH_TOKEN, "") ?: ""
        }

        @android.webkit.JavascriptInterface
        fun getAuthEmail(): String {
            return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_AUTH_EMAIL, "") ?: ""
        }

        /**
         * A null token or email is stored as an empty string, and saving also marks the
         * first-launch prompt done. Only a non-blank token enables the sync job here. The push
         * token is re-registered on the executor either way.
         */
        @android.webkit.JavascriptInterface
        fun saveAuthSession(token: String?, email: String?) {
            activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_AUTH_TOKEN, token ?: "")
                .putString(KEY_AUTH_EMAIL, email ?: "")
                .putBoolean(KEY_FIRST_LAUNCH_DONE, true)
                .apply()
            if (!token.isNullOrBlank()) {
                HubNotificationHelper.scheduleSyncJob(activity.applicationContext, true)
            }
            activity.backgroundExecutor.execute { saveAuthSessionRun(this) }
        }

        /**
         * With the token gone, the sync job stays enabled only if hub watches are recorded.
         */
        @android.webkit.JavascriptInterface
        fun clearAuthSession() {
            val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .remove(KEY_AUTH_TOKEN)
                .remove(KEY_AUTH_EMAIL)
                .apply()
            val hasWatches = prefs.getBoolean(HubNotificationHelper.KEY_HUB_HAS_WATCHES, false)
            HubNotificationHelper.scheduleSyncJob(activity.applicationContext, hasWatches)
            activity.backgroundExecutor.execute { clearAuthSessionRun(this) }
        }

        @android.webkit.JavascriptInterface
        fun isFirstLaunchPromptDone(): Boolean {
            return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_FIRST_LAUNCH_DONE, false)
        }

        @android.webkit.JavascriptInterface
        fun markFirstLaunchPromptDone() {
            activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_FIRST_LAUNCH_DONE, true)
                .apply()
        }

        /**
         * Returns at once. Downloads and the share sheet run on a new thread, so the script gets
         * no result.
         */
        @android.webkit.JavascriptInterface
        fun shareFilesFromJson(filesJson: String, fallbackUrl: String) {
            Thread { shareFilesNow(filesJson, fallbackUrl) }.start()
        }

        /**
         * Expects a JSON array of objects with 'url' and optional 'name' and 'mimetype'. Entries
         * without a URL or with a non-2xx status are skipped; saved files are shared through
         * FileProvider URIs. If nothing was saved, the fallback URL is shared as text, or a toast
         * shows when there is none. An exception from any entry, such as a connection failure,
         * ends the whole call and takes the same fallback.
         */
        private fun shareFilesNow(filesJson: String, fallbackUrl: String) {
            try {
                val array = JSONArray(filesJson)
                val cacheDir = File(activity.cacheDir, "outbound_share")
                cacheDir.mkdirs()
                // Purge shares older than 30 minutes
                val now = System.currentTimeMillis()
                // Only entries directly under outbound_share are checked, and an old session
                // folder is deleted whole, files and all.
                cacheDir.listFiles()?.forEach {
                    if (now - it.lastModified() > 30 * 60 * 1000L) {
                        try { it.deleteRecursively() } catch (_: Exception) {}
                    }
                }

                val sessionDir = File(cacheDir, now.toString())
                sessionDir.mkdirs()

                val uris = ArrayList<Uri>()
                val mimeTypes = mutableSetOf<String>()
                if (array.length() > 0) {
                    activity.runOnUiThread { showPreparingFilesToast(this) }
                }

                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    val urlString = obj.optString("url", "").trim()
                    if (urlString.isEmpty()) continue

                    // optString gives its default only when the key is absent, so an empty 'name'
                    // is caught by the blank check; the third item then becomes 'shared_file_3'.
                    var filename = obj.optString("name", "shared_file_${i + 1}")
                    if (filename.isNullOrBlank()) filename = "shared_file_${i + 1}"
                    filename = filename.replace(Regex("[/\\\\:*?\"<>|]"), "_")
                    var mimeType = obj.optString("mimetype", "")
                    if (mimeType.isNullOrBlank()) mimeType = "application/octet-stream"

                    // Here HttpURLConnection follows redirects itself, and the cookie is read for
                    // the original URL only.
                    val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 10_000
                        readTimeout = 120_000
                        instanceFollowRedirects = true
                    }
                    val cookie = try {
                        CookieManager.getInstance().getCookie(urlString)
                    } catch (_: Exception) {
                        null
                    }
                    if (!cookie.isNullOrBlank()) {
                        conn.setRequestProperty("Cookie", cookie)
                    }
                    try {
                        val status = conn.responseCode
                        if (status in 200..299) {
                            // The index prefix keeps files with equal names apart.
                            val outFile = File(sessionDir, "${i}_${filename}")
                            conn.inputStream.use { input ->
                                outFile.outputStream().use { output ->
                                    input.copyTo(output)
                                }
                            }
                            if (outFile.exists() && outFile.length() >= 0L) {
                                uris.add(
                                    FileProvider.getUriForFile(
                                        activity,
                                        "${activity.packageName}.fileprovider",
                                        outFile,
                                    ),
                                )
                                mimeTypes.add(mimeType)
                            }
                        }
                    } finally {
                        conn.disconnect()
                    }
                }

                if (uris.isEmpty()) {
                    if (fallbackUrl.isNotBlank()) {
                        shareText("WeltaLin Shared Files", "Download WeltaLin Shared Files", fallbackUrl)
                    } else {
                        activity.runOnUiThread { showShareFilesToast(this) }
                    }
                    return
                }

                // A single MIME type is used as is; several with one top-level type become "type/*"; otherwise any type
                val sharedMimeType = when {
                    mimeTypes.size == 1 -> mimeTypes.first()
                    mimeTypes.isNotEmpty() && mimeTypes.all {
                        it.startsWith(mimeTypes.first().substringBefore('/') + "/")
                    } -> mimeTypes.first().substringBefore('/') + "/*"
                    else -> "*/*"
                }

                // One file uses ACTION_SEND, several use ACTION_SEND_MULTIPLE. Both also list the
                // URIs in clipData, because the read grant flag applies to the intent's data and
                // clipData URIs. That lets the receiving app open the files.
                val shareIntent = if (uris.size == 1) {
                    Intent(Intent.ACTION_SEND).apply {
                        type = sharedMimeType
                        putExtra(Intent.EXTRA_STREAM, uris[0])
                        putExtra(Intent.EXTRA_SUBJECT, "WeltaLin Shared File")
                        clipData = ClipData.newRawUri("WeltaLin File", uris[0])
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                } else {
                    val clip = ClipData.newRawUri("WeltaLin Files", uris[0])
                    for (index in 1 until uris.size) {
                        clip.addItem(ClipData.Item(uris[index]))
                    }
                    Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                        type = sharedMimeType
                        putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                        putExtra(Intent.EXTRA_SUBJECT, "WeltaLin Shared Files")
                        clipData = clip
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                }

                // The chooser has to start on the UI thread. If it cannot start, a toast is shown.
                activity.runOnUiThread {
                    try {
                        activity.startActivity(
                            Intent.createChooser(shareIntent, "Share WeltaLin Files")
                        )
                    } catch (_: Exception) {
                        Toast.makeText(activity, "No app available to share files", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Log.e("WeltaLinShare", "Outbound file share failed", e)
                if (fallbackUrl.isNotBlank()) {
                    shareText("WeltaLin Shared Files", "Download WeltaLin Shared Files", fallbackUrl)
                } else {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "Share failed: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        /**
         * Joins the trimmed text and URL with a newline and drops empty parts, so ('Get it', '')
         * sends just 'Get it'; if both are empty, nothing happens. It is called from page script
         * and from the shareFilesNow thread, so the sheet opens through runOnUiThread.
         */
        @android.webkit.JavascriptInterface
        fun shareText(title: String, text: String, url: String) {
            val body = listOf(text.trim(), url.trim())
                .filter { it.isNotEmpty() }
                .joinToString("\n")
            if (body.isEmpty()) return
            activity.runOnUiThread { openShareSheet(title, body) }
        }

        /**
         * Shares plain text. A blank title leaves out the subject and uses a default chooser
         * title.
         */
        private fun openShareSheet(title: String, body: String) {
            try {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    if (title.isNotBlank()) {
                        putExtra(Intent.EXTRA_SUBJECT, title)
                    }
                    putExtra(Intent.EXTRA_TEXT, body)
                }
                activity.startActivity(
                    Intent.createChooser(
                        send,
                        if (title.isNotBlank()) title else "Share via WeltaLin",
                    )
                )
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    "Could not open share sheet: ${e.message}",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }

        /**
         * A null or blank id clears the pending session unconditionally. A specific id clears it
         * only if it still matches, so an older session id cannot clear a newer share.
         */
        @android.webkit.JavascriptInterface
        fun clearPendingShareSession(sessionId: String?) {
            if (sessionId.isNullOrBlank() || activity.pendingShareSessionId == sessionId) {
                activity.pendingShareSessionId = null
            }
        }

        // Return the pending share session ID if one exists
        @android.webkit.JavascriptInterface
        fun peekPendingShareSession(): String {
            // Reading does not clear the id; it stays until clearPendingShareSession. An empty
            // string stands for none, since the bridge returns a non-null String.
            return activity.pendingShareSessionId ?: ""
        }

        @android.webkit.JavascriptInterface
        fun hasNotificationPermission(): Boolean {
            return HubNotificationHelper.hasNotificationPermission(activity.applicationContext)
        }

        /**
         * Returns true when notifications are already allowed. Otherwise it returns false at once
         * and prompts on the main thread, and a later grant reaches the page as the event from
         * handleNotificationPermissionResult.
         */
        @android.webkit.JavascriptInterface
        fun requestNotificationPermission(): Boolean {
            if (HubNotificationHelper.hasNotificationPermission(activity.applicationContext)) {
                return true
            }
            activity.mainHandler.post { promptNotificationPermission() }
            return false
        }

        /**
         * Android 13+ has a runtime notification permission, so it is requested there. Older
         * versions have none to request, so a dialog points to the notification settings instead.
         */
        private fun promptNotificationPermission() {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                activity.notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            } else {
                AlertDialog.Builder(activity)
                    .setTitle("Enable Notifications")
                    .setMessage("Notifications are disabled for WeltaLin. Enable notifications in App Settings to be alerted when requested files arrive.")
                    .setPositiveButton("Open Settings") { _, _ -> openNotificationSettings() }
                    .setNegativeButton("Later", null)
                    .show()
            }
        }

        private fun openNotificationSettings() {
            try {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                }
                activity.startActivity(intent)
            } catch (_: Exception) { }
        }

        @android.webkit.JavascriptInterface
        fun hasFcmToken(): Boolean {
            return HubNotificationHelper.getStoredFcmToken(activity.applicationContext).isNotEmpty()
        }

        @android.webkit.JavascriptInterface
        fun scheduleTestNotification(delayMs: Long): Boolean {
            return HubNotificationHelper.scheduleTestNotification(activity.applicationContext, delayMs)
        }

        @android.webkit.JavascriptInterface
        fun showHubNotification(title: String?, body: String?, path: String?) {
            // A null title, body or path is replaced by a fixed default before the notification is
            // shown.
            HubNotificationHelper.showHubNotification(
                activity.applicationContext,
                title ?: "WeltaLin Hub: Resource Uploaded",
                body ?: "Someone uploaded a requested lab resource!",
                path ?: "/community.html",
            )
        }

        /**
         * A blank device key leaves the stored key unchanged. The watch flag is always written,
         * and a true flag also records the current time. The sync job is enabled when there are
         * watches or a stored auth token, then the push token is re-registered on the executor.
         */
        @android.webkit.JavascriptInterface
        fun syncHubWatchConfig(deviceKey: String?, hasWatches: Boolean) {
            val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val resolvedDeviceKey = deviceKey?.trim().orEmpty()
            prefs.edit().apply {
                if (resolvedDeviceKey.isNotEmpty()) {
                    putString(HubNotificationHelper.KEY_HUB_DEVICE_KEY, resolvedDeviceKey)
                }
                putBoolean(HubNotificationHelper.KEY_HUB_HAS_WATCHES, hasWatches)
                if (hasWatches) {
                    putLong(HubNotificationHelper.KEY_LAST_WATCH_AT, System.currentTimeMillis())
                }
            }.apply()
            val hasAuth = !prefs.getString(KEY_AUTH_TOKEN, "").isNullOrBlank()
            HubNotificationHelper.scheduleSyncJob(activity.applicationContext, hasWatches || hasAuth)
            activity.backgroundExecutor.execute { syncHubWatchConfigRun(this) }
        }
    }

    /**
     * Decides which navigations stay in the WebView, and links page loads and load errors to the
     * splash and to server recovery.
     */
    class WebClient(private val activity: MainActivity) : WebViewClient() {

        private fun isLoopbackUrl(uri: Uri): Boolean {
            val host = uri.host?.lowercase() ?: return false
            return host == "127.0.0.1" || host == "localhost"
        }

        /**
         * Returning false lets the WebView load the URL itself, and true means the app handled it.
         * http(s) URLs stay in the WebView when MainActivityWebChromeClient.isLocalOrAppOrigin
         * accepts them, and otherwise go to an external app. The four listed schemes always go to
         * an external app, and a failure to start one is ignored. All other schemes are left to
         * the WebView.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            val uri = request.url ?: return false

            if (request.isForMainFrame) {
                activity.updateCurrentWebOrigin(uri.toString())
            }

            when (uri.scheme?.lowercase()) {
                "http", "https" -> {
                    if (request.isForMainFrame && isLoopbackUrl(uri)) {
                        activity.updateCurrentWebOrigin(uri.toString())
                    }
                    if (MainActivityWebChromeClient(activity).isLocalOrAppOrigin(uri)) return false // Let WebView load it
                    // Outside sites open in the browser, where the page gets no AndroidBridge.
                    try { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) { }
                    return true
                }
                "tel", "mailto", "whatsapp", "tg" -> {
                    try { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) { }
                    return true
                }
            }
            return false
        }

        /**
         * Runs for every finished page, including reloads. It sets pageFinishedForSplash, records
         * the origin and stops the refresh spinner. While the splash is still up, it also sets
         * webUiReady and asks for dismissal, which still waits for launchAnimDone.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            activity.pageFinishedForSplash = true
            activity.updateCurrentWebOrigin(url)
            activity.swipeRefresh.isRefreshing = false
            // Page finished: mark the web UI ready and try to dismiss the splash.
            if (!activity.splashDismissed) {
                activity.webUiReady = true
                activity.mainHandler.post { activity.tryDismissSplashOverlay() }
            }
        }

        /**
         * Only main-frame errors on a loopback URL, or with no URL, get special handling; all
         * others use the default. For those, the spinner stops and the splash no longer waits on
         * the page. The first such error per load restarts the server on the executor if it is
         * down and reloads the loopback root. Later errors only stop the spinner until the flag is
         * reset by a new load.
         */
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: android.webkit.WebResourceError?
        ) {
            val missingUrl = request?.url
            if (request?.isForMainFrame != true || (missingUrl != null && !isLoopbackUrl(missingUrl))) {
                super.onReceivedError(view, request, error)
                return
            }

            super.onReceivedError(view, request, error)
            activity.swipeRefresh.isRefreshing = false

            // Never let onReceivedError keep the native loading overlay alive.
            if (!activity.splashDismissed) {
                activity.webUiReady = true
                activity.mainHandler.post { activity.tryDismissSplashOverlay() }
            }

            if (!activity.localRecoveryAttempted) {
                activity.localRecoveryAttempted = true
                activity.backgroundExecutor.execute {
                    if (!WeltaLinServer.isServerAlive()) {
                        activity.startOfflineServer()
                    }
                    activity.mainHandler.post {
                        if (!activity.splashDismissed) {
                            // Dismisses directly rather than through tryDismissSplashOverlay, so
                            // the splash leaves without waiting for the launch animation.
                            activity.dismissSplashOverlay()
                        }
                        view?.loadUrl("http://127.0.0.1:8080")
                    }
                }
                return
            }
        }
    }

    /**
     * Connects page file inputs to the system picker and camera, and page media requests to
     * Android runtime permissions.
     */
    class ChromeClient(private val activity: MainActivity) : WebChromeClient() {
        /**
         * Answers any earlier callback with null before storing the new one, then builds a chooser
         * around the picker intent. When the input accepts images or any type, a camera intent
         * that writes to a new FileProvider file in cache/images is added as an extra entry.
         * Returning true promises a later answer from handleFileChooserResult. A launch failure
         * clears both pending fields and returns false.
         */
        override fun onShowFileChooser(
            webView: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams
        ): Boolean {
            activity.filePathCallback?.onReceiveValue(null)
            activity.filePathCallback = callback
            val contentIntent = params.createIntent()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                contentIntent.putExtra(
                    Intent.EXTRA_ALLOW_MULTIPLE,
                    params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                )
            }

            val cameraIntents = mutableListOf<Intent>()
            val accepted = params.acceptTypes
                .mapNotNull { it?.lowercase()?.takeIf { t -> t.isNotBlank() } }
                .toSet()
            // accept='image/png', or no accept list at all, offers the camera; accept='.pdf' does
            // not.
            val wantsImages = accepted.isEmpty() || accepted.any { it.startsWith("image/") || it == "image/*" }
            if (wantsImages) {
                val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (captureIntent.resolveActivity(activity.packageManager) != null) {
                    val captureUri: Uri? = try {
                        val timeStamp = System.currentTimeMillis().toString()
                        val imageFileName = "WeltaLin_$timeStamp.jpg"

                        val imageFile = File(activity.cacheDir, "images").apply { mkdirs() }
                        val file = File(imageFile, imageFileName)
                        FileProvider.getUriForFile(
                            activity,
                            "${activity.packageName}.fileprovider",
                            file
                        )
                    } catch (t: Throwable) {
                        Log.e("WELTALIN_DEBUG", "Error generating camera URI", t)
                        null
                    }
                    // The URI is stored only when a camera app resolves and the FileProvider URI
                    // was created; the camera app itself writes the file.
                    captureUri?.let {
                        activity.pendingCameraCaptureUri = it
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, it)
                        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        cameraIntents.add(captureIntent)
                    }
                }
            }

            // Only a chooser offers the camera beside the picker.
            val chooserIntent = Intent.createChooser(contentIntent, params.title)
            if (cameraIntents.isNotEmpty()) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
            }

            try {
                Log.e("WELTALIN_DEBUG", "Before launching file chooser.")
                activity.fileChooserLauncher.launch(chooserIntent)
                Log.e("WELTALIN_DEBUG", "After launching file chooser.")
            } catch (_: Exception) {
                activity.filePathCallback = null
                activity.pendingCameraCaptureUri = null
                return false
            }
            return true
        }

        /**
         * Requests from origins that isLocalOrAppOrigin rejects are denied. Requests without video
         * or audio capture are granted in full. Video or audio capture is granted when the app
         * already holds CAMERA. Otherwise the request is parked and CAMERA is requested, and
         * handleCameraPermissionResult later grants or denies it. Grants are posted to the main
         * thread.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            // Device access is only handed to WeltaLin pages and devices on the local network
            if (!MainActivityWebChromeClient(activity).isLocalOrAppOrigin(request.origin)) {
                try { request.deny() } catch (_: Exception) { }
                return
            }

            val needsCamera = request.resources.any {
                it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
            }

            if (!needsCamera) {
                activity.mainHandler.post {
                    try { request.grant(request.resources) } catch (_: Exception) { }
                }
                return
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
            ) {
                activity.mainHandler.post {
                    try { request.grant(request.resources) } catch (_: Exception) { }
                }
            } else {
                activity.pendingPermissionRequest = request
                activity.mainHandler.post {
                    activity.cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
            }
        }
    }
}
