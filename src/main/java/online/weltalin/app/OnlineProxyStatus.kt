/*
 * Lets a NanoHTTPD response carry any integer status code, described as that code plus generic
 * text.
 */
package online.weltalin.app

import fi.iki.elonen.NanoHTTPD

class OnlineProxyStatus(private val code: Int) : NanoHTTPD.Response.IStatus {
    override fun getDescription(): String {
        return "$code HTTP Status"
    }

    override fun getRequestStatus(): Int {
        return code
    }
}
