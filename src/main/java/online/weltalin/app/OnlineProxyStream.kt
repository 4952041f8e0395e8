/*
 * Wraps a connection's input stream so that closing it also disconnects the HttpURLConnection,
 * even when the stream's own close throws; any disconnect error is discarded.
 */
package online.weltalin.app

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

class OnlineProxyStream(stream: InputStream, private val activeConn: HttpURLConnection) : FilterInputStream(stream) {
    @Throws(IOException::class)
    override fun close() {
        try {
            super.close()
        } finally {
            try {
                activeConn.disconnect()
            } catch (ignore: Exception) {}
        }
    }
}
