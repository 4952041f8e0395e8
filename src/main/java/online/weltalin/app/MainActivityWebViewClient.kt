package online.weltalin.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.io.ByteArrayInputStream

class MainActivityWebViewClient(
    private val activity: MainActivity
) : WebViewClient() {

    // Named forms of the client's callbacks, as the Java task classes call them.
    companion object {
        /**
         * Marks the web UI ready without checking uiReadyNotified, so the splash can close even if
         * the page never reports in. setWebUiReadyAndDismiss is only another name for this.
         */
        @JvmStatic fun setWebUiReadyAndDismissSplash(activity: MainActivity) {
            activity.webUiReady = true
            activity.tryDismissSplashOverlay()
        }

        @JvmStatic fun setWebUiReadyAndDismiss(activity: MainActivity) = setWebUiReadyAndDismissSplash(activity)

        /**
         * Skips the reload when the activity is finishing or destroyed, since the delayed post can
         * run after the screen has gone.
         */
        @JvmStatic fun loadUrlIfAlive(activity: MainActivity, view: WebView, failedUrl: String) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                view.loadUrl(failedUrl)
            }
        }

        /**
         * Runs on the background executor, so starting the server does not block the UI thread.
         * The reload is posted to the main handler 250 ms later because WebView calls must happen
         * there.
         */
        @JvmStatic fun startOfflineServerAndReload(activity: MainActivity, view: WebView, failedUrl: String) {
            activity.startOfflineServer()
            activity.mainHandler.postDelayed({ loadUrlIfAlive(activity, view, failedUrl) }, 250)
        }
    }

    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?
    ) {

        super.onPageStarted(view, url, favicon)

        // The origin is updated both on start and on finish, so a redirect that changes the host
        // is still recorded.
        activity.updateCurrentWebOrigin(url)
    }

    override fun onPageFinished(
        view: WebView?,
        url: String?
    ) {

        super.onPageFinished(view, url)

        activity.updateCurrentWebOrigin(url)

        // Any page finish stops the pull-to-refresh spinner.
        activity.swipeRefresh.isRefreshing = false

        // Splash handling applies once startup is ready, and only until the splash is dismissed.
        if (activity.startupReady && !activity.splashDismissed) {

            activity.pageFinishedForSplash = true

            // Dismiss right away once the web UI reported ready, otherwise retry shortly after
            val finishSplash: () -> Unit = {

                if (activity.uiReadyNotified) {

                    activity.webUiReady = true

                    activity.tryDismissSplashOverlay()

                } else {

                    activity.mainHandler.postDelayed(
                        { setWebUiReadyAndDismissSplash(activity) },
                        220
                    )
                }
            }

            try {

                // The visual-state callback fires once the content committed so far is ready to
                // draw, so the splash lifts over a painted page. With a null view the ?: branch
                // runs finishSplash at once, because the call otherwise yields Unit.
                view?.postVisualStateCallback(
                    0,
                    PageFinishedVisualStateCallback(
                        finishSplash
                    )
                ) ?: finishSplash()

            } catch (_: Throwable) {

                // If the visual-state request throws, the splash is still dismissed 180 ms later.
                activity.mainHandler.postDelayed(
                    { setWebUiReadyAndDismiss(activity) },
                    180
                )
            }
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {

        super.onReceivedError(
            view,
            request,
            error
        )

        // Subresource failures, and calls without a view, are left to the default handling.
        if (request?.isForMainFrame != true || view == null) return

        val failedUrl = request.url?.toString().orEmpty()

        if (
            failedUrl.startsWith("http://127.0.0.1:8080") &&
            !activity.localRecoveryAttempted
        ) {

            activity.localRecoveryAttempted = true

            // Restart the local server once, then reload the failed page
            activity.backgroundExecutor.execute { startOfflineServerAndReload(activity, view, failedUrl) }

            return
        }

        val description =
            error?.description
                ?.toString()
                ?.takeIf(String::isNotBlank)
                ?: "Connection failed or timed out"

        // The local-network case is detected only from the text of the error description.
        val localNetworkBlocked =
            description.contains(
                "LOCAL_NETWORK",
                ignoreCase = true
            )

        if (localNetworkBlocked) {

            activity.ensureLocalNetworkPermissions()
        }

        // & is replaced first so the entities added after it are not escaped again. The URL also
        // escapes quotes because it goes into href attributes, while the description only appears
        // as element text.
        val safeUrl =
            failedUrl
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")

        val safeDescription =
            description
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")

        val html = """
        <!DOCTYPE html>
        <html>
        <head>
          <meta name="viewport" content="width=device-width, initial-scale=1.0" />
          <style>
            body { margin: 0; font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, sans-serif; background: #FAF5E8; color: #1F2937; display: flex; align-items: center; justify-content: center; min-height: 100vh; padding: 20px; box-sizing: border-box; }
            .card { background: #FFFDF8; border: 1.5px solid #E5DEC9; border-top: 4px solid #F59E0B; border-radius: 16px; padding: 24px 20px; max-width: 380px; width: 100%; text-align: center; box-shadow: 0 8px 24px rgba(0,0,0,0.06); }
            h2 { margin: 0 0 8px 0; font-size: 1.2rem; color: #111827; }
            p { margin: 0 0 12px 0; font-size: 0.9rem; line-height: 1.5; color: #4B5563; }
            .url { background: #F3EFE4; border-radius: 8px; padding: 8px 10px; font-family: monospace; font-size: 0.78rem; color: #374151; word-break: break-all; margin-bottom: 14px; }
            .btn { display: block; width: 100%; padding: 12px 16px; border-radius: 10px; font-weight: 700; font-size: 0.95rem; text-decoration: none; border: none; cursor: pointer; box-sizing: border-box; margin-top: 8px; }
            .btn-primary { background: #FFD166; color: #111827; }
            .btn-outline { background: #fff; color: #374151; border: 1.5px solid #D1D5DB; }
          </style>
        </head>
        <body>
          <div class="card">
            <h2>Could Not Reach Page</h2>
            <p>${
                if (localNetworkBlocked) {
                    "Android blocked local network access (" +
                    safeDescription +
                    "). Tap 'Grant Local Network Permission' -> Permissions -> Nearby devices / Local network -> Allow, then Retry."
                } else {
                    "$safeDescription. Make sure you are on the same Wi-Fi/hotspot as the sender (or check internet access)."
                }
            }</p>
            <div class="url">$safeUrl</div>
            ${
                if (localNetworkBlocked) {
                    """<a class="btn btn-primary" href="weltalin://open-app-settings">Open App Permissions</a>"""
                } else {
                    ""
                }
            }
            <a class="btn ${if (localNetworkBlocked) "btn-outline" else "btn-primary"}" href="$safeUrl">Retry</a>
            <a class="btn btn-outline" href="http://127.0.0.1:8080/">Back to WeltaLin Home</a>
          </div>
        </body>
        </html>
    """.trimIndent()

        // With the local server as base URL, the error page's relative links resolve against that
        // server.
        view.loadDataWithBaseURL(
            "http://127.0.0.1:8080/",
            html,
            "text/html",
            "UTF-8",
            null
        )
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {

        // Only exact host matches are blanked, so subdomains of these hosts pass through, as does
        // every other request.
        val host = request?.url?.host?.lowercase().orEmpty()

        // Ad hosts get an empty script instead of a network request
        return when (host) {

            "pagead2.googlesyndication.com",
            "googleads.g.doubleclick.net",
            "adservice.google.com",
            "fundingchoicesmessages.google.com" ->
                WebResourceResponse(
                    "application/javascript",
                    "UTF-8",
                    ByteArrayInputStream(ByteArray(0))
                )

            else ->
                super.shouldInterceptRequest(
                    view,
                    request
                )
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String?
    ): Boolean {

        if (url == null) return false

        if (
            url.startsWith("whatsapp://") ||
            url.startsWith("https://wa.me/") ||
            url.startsWith("https://api.whatsapp.com/")
        ) {

            // Both the success and failure paths return true, so the WebView does not load these
            // links itself, and a missing app only gets a toast.
            return try {

                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                )

                true

            } catch (_: Exception) {

                Toast.makeText(
                    activity,
                    "WhatsApp not installed",
                    Toast.LENGTH_SHORT
                ).show()

                true
            }
        }

        if (url.startsWith("intent://")) {

            return try {

                // Web content may only open browsable targets
                val intent = Intent.parseUri(
                    url,
                    Intent.URI_INTENT_SCHEME
                ).apply {

                    addCategory(Intent.CATEGORY_BROWSABLE)

                    // Clearing component and selector stops the page from naming an exact
                    // activity, so the intent resolves only through its action, data and the
                    // browsable category.
                    component = null

                    selector = null
                }

                activity.startActivity(
                    intent
                )

                true

            } catch (_: Exception) {

                true
            }
        }

        if (
            url.startsWith("mailto:") ||
            url.startsWith("tel:")
        ) {

            return try {

                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                )

                true

            } catch (_: Exception) {

                Toast.makeText(
                    activity,
                    if (url.startsWith("mailto:")) {
                        "No email app found — email support@mail.example or use the Contact form"
                    } else {
                        "No phone app available for this link"
                    },
                    Toast.LENGTH_LONG
                ).show()

                true
            }
        }

        // This is the target of the error page's settings button.
        if (url == "weltalin://open-app-settings") {

            activity.openAppPermissionSettingsScreen()

            return true
        }

        if (
            url.contains("/download/") &&
            !url.contains("inline=1") &&
            !url.startsWith("blob:")
        ) {

            activity.startFileDownload(url)

            return true
        }

        // Known site pages are served from the local server instead
        return try {

            val uri = Uri.parse(url)

            val host =
                uri.host?.lowercase().orEmpty()

            val path = uri.path.orEmpty()

            val isWeltaLinOrigin =
                host == "site.example" ||
                host == "www.site.example"

            // Paths are matched exactly and case-sensitively, apart from the prefixes. /t/ and /T/
            // are both listed, while /Features.html would not match.
            val isServedPath =
                path.isEmpty() ||
                path == "/" ||
                path.startsWith("/t/") ||
                path.startsWith("/T/") ||
                path == "/transfer.html" ||
                path == "/my-files.html" ||
                path == "/my-classes.html" ||
                path == "/my-classes" ||
                path == "/community.html" ||
                path.startsWith("/space/") ||
                path == "/features.html" ||
                path == "/how-to-use.html" ||
                path == "/app.html" ||
                path == "/whats-new.html" ||
                path == "/about.html" ||
                path == "/security.html" ||
                path == "/privacy.html" ||
                path == "/terms.html" ||
                path == "/contact.html" ||
                path == "/feedback.html"

            if (isWeltaLinOrigin && isServedPath) {

                // The path stays encoded, so an encoded space, slash or question mark keeps its meaning.
                val rewritten =
                    "http://127.0.0.1:8080" +
                    uri.encodedPath.orEmpty().ifEmpty { "/" } +
                    uri.encodedQuery
                        ?.takeIf(String::isNotBlank)
                        ?.let { "?$it" }
                        .orEmpty()

                view?.loadUrl(rewritten)

                true

            } else if (
                (uri.scheme?.lowercase() == "http" || uri.scheme?.lowercase() == "https") &&
                !MainActivityWebChromeClient(activity).isLocalOrAppOrigin(uri)
            ) {

                // Outside sites open in the browser, where the page gets no AndroidBridge.
                try {

                    // A missing browser is ignored and true is still returned, so the outside page
                    // does not load in the app.
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            uri
                        )
                    )

                } catch (_: Exception) {
                }

                true

            } else {

                // Everything else, such as LAN or loopback pages and non-web schemes, loads in the
                // WebView itself.
                false
            }

        } catch (_: Exception) {

            // Any exception while parsing or routing falls back to the WebView's own loading.
            false
        }
    }
}
