package online.weltalin.app

/** Metadata of a single file inside a transfer */
data class TransferFileRecord(
    val id: String,
    val originalName: String,
    val storageName: String,
    var size: Long,
    val mimetype: String,
    val category: String = "general"
)
