package online.weltalin.app

import android.net.Uri
import java.util.Locale

data class SharedFile(
    val id          : String,
    val name        : String,
    val size        : Long,
    val mimeType    : String,
    val uri         : Uri
) {
    val formattedSize: String get() = when {
        // Guards log10, which has no finite result for zero or negative sizes.
        size <= 0 -> "0 B"
        else -> {
            val units = arrayOf("B", "KB", "MB", "GB")
            // Index of the largest 1024 power within size, GB at most, e.g. 1536 gives 1, printed "1.5 KB".
            val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt().coerceAtMost(units.size - 1)
            "%.1f %s".format(Locale.US, size / Math.pow(1024.0, digitGroups.toDouble()), units[digitGroups])
        }
    }
}
