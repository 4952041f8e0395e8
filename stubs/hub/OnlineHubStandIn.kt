// Stand-in for the online hub (the app's online base), which can't be had here: it serves, on loopback
// and in memory, the calls the app makes for Lab Hub notifications, push registration and its update
// package. POST /api/hub/notifications adds a notification, as the hub does when a requested resource is
// uploaded; GET /download/<file> serves the files of the folder it is started with.
package hub

import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Routes each request by URI in serve, reading a POST's JSON body first, and keeps its state in
 * the lists it exposes. Listing, acking and push registration answer 401 unless a non-blank bearer
 * token or device header is sent, while adding notifications or push-acks needs neither. Acking
 * marks matching ids read, so a later unreadOnly=1 listing leaves them out, and downloads serve
 * only files lying directly in the folder.
 */
class OnlineHubStandIn(port: Int, private val downloadDir: File) : NanoHTTPD("127.0.0.1", port) {
    class HubNotification(val id: String, val title: String, val message: String, val url: String) {
        @Volatile var read = false
    }

    val notifications = CopyOnWriteArrayList<HubNotification>()
    val registrations = CopyOnWriteArrayList<JSONObject>()
    val pushAcks = CopyOnWriteArrayList<Any>()
    private val nextId = AtomicInteger(1)

    val baseUrl: String get() = "http://127.0.0.1:$listeningPort"

    override fun serve(session: IHTTPSession): Response {
        val post = session.method == Method.POST
        val body = if (post) {
            val parts = HashMap<String, String>()
            session.parseBody(parts)
            parts["postData"]?.takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject()
        } else {
            JSONObject()
        }
        val credentialed = session.headers["authorization"].orEmpty().removePrefix("Bearer ").isNotBlank() ||
            !session.headers["x-weltalin-device"].isNullOrBlank()
        val uri = session.uri
        return when {
            uri == "/api/hub/notifications" && post -> {
                val added = HubNotification(
                    nextId.getAndIncrement().toString(),
                    body.optString("title"),
                    body.optString("message"),
                    body.optString("url", "/community.html"),
                )
                notifications.add(added)
                json(JSONObject().put("id", added.id))
            }
            uri == "/api/hub/notifications" -> if (!credentialed) unauthorized() else {
                val unreadOnly = session.parameters["unreadOnly"]?.firstOrNull() == "1"
                val list = JSONArray()
                notifications.filter { !unreadOnly || !it.read }.forEach {
                    list.put(JSONObject().put("id", it.id).put("title", it.title).put("message", it.message).put("url", it.url))
                }
                json(JSONObject().put("notifications", list))
            }
            uri == "/api/hub/notifications/ack" -> if (!credentialed) unauthorized() else {
                val ids = body.optJSONArray("ids") ?: JSONArray()
                val acked = (0 until ids.length()).map { ids.optString(it) }.toSet()
                notifications.filter { it.id in acked }.forEach { it.read = true }
                json(JSONObject().put("acked", acked.size))
            }
            uri == "/api/hub/notifications/push-ack" -> {
                val items = body.optJSONArray("items") ?: JSONArray()
                for (i in 0 until items.length()) pushAcks.add(items.get(i))
                json(JSONObject().put("recorded", items.length()))
            }
            uri == "/api/hub/push/fcm/register" -> if (!credentialed) unauthorized() else {
                registrations.add(body)
                json(JSONObject().put("registered", true))
            }
            uri.startsWith("/download/") -> {
                val file = File(downloadDir, uri.removePrefix("/download/"))
                if (file.parentFile?.canonicalFile != downloadDir.canonicalFile || !file.isFile) {
                    newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
                } else {
                    newFixedLengthResponse(Response.Status.OK, "application/vnd.android.package-archive", FileInputStream(file), file.length())
                }
            }
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        }
    }

    private fun json(value: JSONObject) = newFixedLengthResponse(Response.Status.OK, "application/json", value.toString())

    private fun unauthorized() = newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json", "{\"error\":\"unauthorized\"}")
}
