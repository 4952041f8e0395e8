/*
 * Holds a share session's files, text, title, expiry and error messages.
 */
package online.weltalin.app

data class ShareSessionRecord(
    val files: List<ShareSessionFile>,
    val text: String,
    val title: String,
    val expiresAt: Long,
    val errors: List<String> = emptyList()
)
