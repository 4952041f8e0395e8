/*
 * Turns incoming Firebase Cloud Messaging pushes into hub notifications and passes refreshed
 * tokens to HubNotificationHelper. Each message's text and link are resolved, a duplicate check
 * may drop it, the notification is shown, and only after that are delivery acknowledgements sent.
 * Test pushes skip both the duplicate check and the acknowledgement.
 */
package online.weltalin.app

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray

class WeltaLinFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val notif = remoteMessage.notification

        // Blank values fall through, so an empty data title with a notification title "Lab" yields
        // "Lab".
        var title = data["title"]?.takeIf { it.isNotBlank() } ?: notif?.title?.takeIf { it.isNotBlank() } ?: "WeltaLin Hub: Resource Uploaded"
        var body = data["message"]?.takeIf { it.isNotBlank() } ?: notif?.body?.takeIf { it.isNotBlank() } ?: "Someone uploaded a requested lab resource!"
        // Only values starting with "/" once trimmed are kept, so an absolute URL falls back to
        // the community page.
        var linkUrl = data["url"]?.takeIf { it.trim().startsWith("/") } ?: "/community.html"

        val isTest = data["isTest"] == "1"
        val notificationIdsJson = data["notificationIds"] ?: ""
        val ackTokensJson = data["ackTokens"] ?: ""

        // Parse notification IDs to check for duplicates
        val notificationIds = mutableListOf<String>()
        // If the JSON is malformed, the list stays empty, which turns off the duplicate check
        // below.
        if (notificationIdsJson.isNotBlank()) {
            try {
                val array = JSONArray(notificationIdsJson)
                for (i in 0 until array.length()) {
                    val id = array.optString(i, "")
                    if (id.isNotEmpty()) {
                        notificationIds.add(id)
                    }
                }
            } catch (e: Exception) {
                // Ignore parse errors
            }
        }

        // Skip duplicate notifications (unless it's an explicit test push)
        if (!isTest && notificationIds.isNotEmpty()) {
            // A false result drops the message with no notification and no acknowledgement.
            if (!HubNotificationHelper.markSeenIfNew(applicationContext, notificationIds)) {
                Log.d("WeltaLinFCM", "Skipping already-seen notification IDs: $notificationIds")
                return
            }
        }

        HubNotificationHelper.showHubNotification(applicationContext, title, body, linkUrl)

        // Acknowledge delivery to the Hub server
        if (!isTest && ackTokensJson.isNotBlank()) {
            HubNotificationHelper.ackPushTokens(applicationContext, ackTokensJson)
        }
    }

    override fun onNewToken(token: String) {
        Log.i("WeltaLinFCM", "Received refreshed FCM token")
        HubNotificationHelper.saveAndRegisterFcmToken(applicationContext, token)
    }
}
