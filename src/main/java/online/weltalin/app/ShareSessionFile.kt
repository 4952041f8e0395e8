/*
 * Holds one shared file's display name, MIME type and disk location.
 */
package online.weltalin.app

import java.io.File

data class ShareSessionFile(
    val name: String,
    val mimetype: String,
    val file: File
)
