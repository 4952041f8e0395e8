/*
 * Bridges the WebView's file-chooser and device-permission requests to MainActivity, and keeps all
 * request state in the activity's fields rather than in this client. A file chooser stores the
 * page's callback, and an optional camera-capture URI, on the activity before it launches the
 * system chooser through the activity's launcher. Permission requests pass through
 * isLocalOrAppOrigin first. They are then granted at once or, when video capture is wanted without
 * the CAMERA permission, parked in pendingPermissionRequest while the activity asks for CAMERA. A
 * cancellation clears that parked request only when it is the same one.
 */
package online.weltalin.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.net.InetAddress

class MainActivityWebChromeClient(
    private val activity: MainActivity
) : WebChromeClient() {

    // Named forms of the client's callbacks, as the Java task classes call them.
    companion object {
        /**
         * Each wrapper builds a fresh client around the activity, which works because the client
         * holds no state of its own. grantPermissionRequest runs the full origin and camera
         * checks, so it can still deny.
         */
        @JvmStatic fun grantPermissionRequest(request: PermissionRequest, activity: MainActivity) =
            MainActivityWebChromeClient(activity).answerPermissionRequest(request)

        @JvmStatic fun cancelPermissionRequest(request: PermissionRequest, activity: MainActivity) =
            MainActivityWebChromeClient(activity).forgetPermissionRequest(request)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {

        // A chooser still waiting for an answer gets null first, so its page is released before
        // the new callback takes the activity's single slot.
        activity.filePathCallback?.onReceiveValue(null)

        activity.filePathCallback =
            filePathCallback

        // Cleared so that a URI left from an earlier chooser is not taken for this one's capture.
        activity.pendingCameraCaptureUri =
            null

        val acceptTypes =
            fileChooserParams
                ?.acceptTypes
                ?.joinToString(",")
                .orEmpty()

        val imageOnly =
            acceptTypes.contains("image") &&
            !acceptTypes.contains("*/*")

        val captureRequested =
            fileChooserParams
                ?.isCaptureEnabled == true

        val allowMultiple =
            fileChooserParams?.mode ==
                FileChooserParams.MODE_OPEN_MULTIPLE

        val getContentIntent = Intent(
            Intent.ACTION_GET_CONTENT
        ).apply {

            type =
                if (imageOnly) "image/*"
                else "*/*"

            if (allowMultiple) {

                putExtra(
                    Intent.EXTRA_ALLOW_MULTIPLE,
                    true
                )
            }

            addCategory(
                Intent.CATEGORY_OPENABLE
            )
        }

        val initialIntents =
            ArrayList<Intent>()

        // The camera is offered only when CAMERA is already held, since this method does not ask
        // for it.
        val wantsCamera =
            captureRequested || imageOnly

        if (
            wantsCamera &&
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) ==
                PackageManager.PERMISSION_GRANTED
        ) {

            // If building the capture file or URI fails, the camera option is dropped and the
            // pending URI is cleared, but the chooser still opens for picking files.
            try {

                val cameraDir = File(
                    activity.cacheDir,
                    "camera_capture"
                ).apply {
                    mkdirs()
                }

                val photoFile = File(
                    cameraDir,
                    "qr_capture_${
                        System.currentTimeMillis()
                    }.jpg"
                )

                // The authority must match a FileProvider declared for this package, or
                // getUriForFile throws and the catch below skips the camera.
                val uri =
                    FileProvider.getUriForFile(
                        activity,
                        "${activity.packageName}.fileprovider",
                        photoFile
                    )

                // Kept on the activity because a capture with EXTRA_OUTPUT writes to this URI
                // instead of returning the image in the result.
                activity.pendingCameraCaptureUri =
                    uri

                val cameraIntent =
                    Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE
                    ).apply {

                        putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            uri
                        )

                        // These flags let the camera app write the photo into the content URI and
                        // read it.
                        addFlags(
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    }

                initialIntents.add(
                    cameraIntent
                )

            } catch (_: Exception) {

                activity.pendingCameraCaptureUri =
                    null
            }
        }

        val chooserIntent =
            Intent.createChooser(
                getContentIntent,
                if (
                    captureRequested ||
                    imageOnly
                ) {
                    "Select or Capture QR Image"
                } else {
                    "Select Files to Transfer"
                }
            )

        if (
            initialIntents.isNotEmpty()
        ) {

            // Adds the camera intent as an extra entry next to the GET_CONTENT targets.
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                initialIntents.toTypedArray()
            )
        }

        // If launching fails, both pending fields are cleared and false is returned, so no later
        // result is routed to this page's callback.
        return try {

            activity.fileChooserLauncher.launch(
                chooserIntent
            )

            true

        } catch (_: Exception) {

            activity.pendingCameraCaptureUri =
                null

            activity.filePathCallback =
                null

            false
        }
    }

    override fun onPermissionRequest(
        request: PermissionRequest?
    ) {

        if (request == null) return

        // Answered on the main thread, where the shared pendingPermissionRequest field and the
        // activity's launcher are used.
        activity.runOnUiThread { answerPermissionRequest(request) }
    }

    private fun answerPermissionRequest(
        request: PermissionRequest
    ) {

        // Device access is only handed to WeltaLin pages and devices on the local network
        if (!isLocalOrAppOrigin(request.origin)) {

            try {

                request.deny()

            } catch (_: Exception) {
            }

            return
        }

        val requestedResources =
            request.resources
                ?: emptyArray()

        // The first video-capture entry decides for the whole request. With CAMERA held, every
        // requested resource is granted; without it, the whole request waits. Requests without
        // video capture are granted as asked.
        for (permission in requestedResources) {

            if (
                permission ==
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE
            ) {

                val hasCameraHardwarePermission =
                    ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.CAMERA
                    ) ==
                        PackageManager.PERMISSION_GRANTED

                if (
                    hasCameraHardwarePermission
                ) {

                    try {

                        request.grant(
                            requestedResources
                        )

                    } catch (_: Exception) {
                    }

                } else {

                    // Only one request waits for the camera permission result
                    try {

                        activity
                            .pendingPermissionRequest
                            ?.deny()

                    } catch (_: Exception) {
                    }

                    // Parked until the CAMERA permission result arrives through
                    // cameraPermissionLauncher.
                    activity.pendingPermissionRequest =
                        request

                    activity.cameraPermissionLauncher
                        .launch(
                            Manifest.permission.CAMERA
                        )
                }

                return
            }
        }

        try {

            request.grant(
                requestedResources
            )

        } catch (_: Exception) {
        }
    }

    override fun onPermissionRequestCanceled(
        request: PermissionRequest?
    ) {

        activity.runOnUiThread { forgetPermissionRequest(request) }
    }

    private fun forgetPermissionRequest(
        request: PermissionRequest?
    ) {

        // Only the parked request is cleared, so cancelling a different request leaves the parked
        // one waiting.
        if (
            activity
                .pendingPermissionRequest ==
                request
        ) {

            activity.pendingPermissionRequest =
                null
        }
    }

    internal fun isLocalOrAppOrigin(
        origin: Uri?
    ): Boolean {

        val host =
            origin?.host?.lowercase()
                ?: return false

        if (
            host == "site.example" ||
            host == "www.site.example"
        ) {

            return true
        }

        val parts = host.split(".")

        if (parts.size != 4) return false

        val bytes = ByteArray(4)

        for (i in parts.indices) {

            val value =
                parts[i].toIntOrNull()
                    ?: return false

            if (value !in 0..255) return false

            // Values above 127 wrap to negative bytes, which getByAddress reads back as the same
            // octet; for example 192 becomes -64.
            bytes[i] = value.toByte()
        }

        val address =
            InetAddress.getByAddress(bytes)

        return address.isLoopbackAddress ||
            address.isSiteLocalAddress ||
            address.isLinkLocalAddress
    }

    /**
     * A blank 1×1 bitmap replaces the default poster shown before a video plays. It is transparent
     * because a new ARGB_8888 bitmap starts with zeroed pixels.
     */
    override fun getDefaultVideoPoster():
        Bitmap? =
        Bitmap.createBitmap(
            1,
            1,
            Bitmap.Config.ARGB_8888
        )
}
