package online.weltalin.app

import org.json.JSONObject

/** Full in-memory record of a stored transfer */
data class TransferRecord(
    val id: String,
    val shortCode: String,
    val transferName: String,
    val createdAt : Long,
    var expiresAt : Long,
    val files: List<TransferFileRecord>,
    val links: List<String> = mutableListOf(),
    val folderStructure: JSONObject = JSONObject(),
    val pin: String? = null,
    var totalSize: Long = 0L,
    val isOffline: Boolean = true,
    var qrCode: String = "",
    var directUrl: String = "",
    val pendingAppends: MutableList<TransferFileRecord> = mutableListOf(),
    val updateLock: Any = Any(),
    @Volatile var updateVersion: Long = 0L,
    @Volatile var expired: Boolean = false
)
