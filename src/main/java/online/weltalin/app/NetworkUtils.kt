/*
 * Finds this device's private IPv4 addresses and the LAN hosts and broadcast addresses worth
 * probing, and renders QR codes as bitmaps or PNG data URIs. Both network methods walk the
 * platform interface list, skip interfaces whose lowercased names match the excluded patterns, and
 * keep only non-loopback site-local IPv4 addresses. When a Context is given, they also read routes
 * or link addresses from ConnectivityManager for Wi-Fi networks that are not VPNs. Name
 * classification is layered: exclusion is checked first, hotspot names next, and Wi-Fi names only
 * when neither matched. Enumeration and ConnectivityManager errors are swallowed, so the network
 * methods fall back to whatever was gathered plus fixed defaults.
 */
package online.weltalin.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.EnumMap

object NetworkUtils {
    /**
     * Result of getLanDiscoveryTargets; selfIps holds the site-local IPv4 addresses found on this
     * device's usable interfaces.
     */
    data class LanDiscoveryTargets(
        val broadcastAddresses: List<String>,
        val candidateHosts: List<String>,
        val selfIps: Set<String>
    )

    /**
     * Matched with startsWith against the lowercased interface name, so short entries reach far:
     * lo drops any name beginning with those two letters.
     */
    private val EXCLUDED_PREFIXES = listOf(
        "rmnet", "r_rmnet", "ccmni", "iwlan", "epdg", "tun", "tunl", "tap",
        "ppp", "wg", "clat", "v4-", "ipsec", "dummy", "lo", "sit", "p2p",
        "wwan", "pdp", "radio", "ims", "vti", "ip_vti", "usb", "ncm"
    )

    /**
     * Checked only after exclusion; wlan1 and wlan2 count as hotspot interfaces, which keeps them
     * out of isWifiInterface, while wlan0 stays Wi-Fi.
     */
    private val HOTSPOT_PREFIXES = listOf(
        "ap", "swlan", "softap", "wlan1", "wlan2", "rndis", "tether"
    )

    private fun isExcludedInterface(nameLower: String): Boolean {
        /**
         * The contains checks sit inside the any lambda but do not use its element, so a name
         * holding rmnet, clat, epdg, iwlan or ccmni anywhere is excluded; v4-rmnet_data0, for
         * example, matches both by prefix and by substring.
         */
        return EXCLUDED_PREFIXES.any { 
            nameLower.startsWith(it) || 
            nameLower.contains("rmnet") || 
            nameLower.contains("clat") || 
            nameLower.contains("epdg") || 
            nameLower.contains("iwlan") || 
            nameLower.contains("ccmni") 
        }
    }

    private fun isHotspotInterface(nameLower: String): Boolean {
        if (isExcludedInterface(nameLower)) return false
        return HOTSPOT_PREFIXES.any { nameLower.startsWith(it) }
    }

    /**
     * True for wlan, wifi, eth or en names only when they are neither excluded nor hotspot, so
     * wlan0 qualifies but wlan1 does not.
     */
    private fun isWifiInterface(nameLower: String): Boolean {
        if (isExcludedInterface(nameLower) || isHotspotInterface(nameLower)) return false
        return nameLower.startsWith("wlan") || 
               nameLower.startsWith("wifi") || 
               nameLower.startsWith("eth") || 
               nameLower.startsWith("en")
    }

    /**
     * Renders the QR at size by size pixels, compresses it to PNG and wraps it as a
     * data:image/png;base64 URI; NO_WRAP keeps the base64 on one line. Any failure, including a
     * WriterException from encoding, yields an empty string instead.
     */
    fun generateQrBase64(content: String, size: Int = 400): String {
        return try {
            val bitmap = generateQrBitmap(content, size)
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            "data:image/png;base64,$b64"
        } catch (e: Exception) {
            ""
        }
    }

    @Throws(WriterException::class)
    fun generateQrBitmap(content: String, size: Int = 512): Bitmap {
        // MARGIN 1 requests a one-module quiet zone and UTF-8 lets non-ASCII content encode; the
        // resulting matrix is read at size by size coordinates below.
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
        hints[EncodeHintType.MARGIN] = 1
        hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
        val bitMatrix: BitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        // RGB_565 has no alpha channel, which is enough for pure black and white. Each pixel is
        // set individually, so size 512 means 262,144 setPixel calls.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        for (x in 0 until size) {
            for (y in 0 until size) {
                bitmap.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }

    fun getLanDiscoveryTargets(context: Context? = null): LanDiscoveryTargets {
        val broadcastAddresses = linkedSetOf<String>()
        val candidateHosts = linkedSetOf<String>()
        val selfIps = linkedSetOf<String>()

        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                // Loopback, down and point-to-point interfaces are skipped before the name check.
                if (!networkInterface.isLoopback && networkInterface.isUp && !networkInterface.isPointToPoint) {
                    val nameLower = networkInterface.name?.lowercase() ?: ""
                    if (isExcludedInterface(nameLower)) continue

                    for (address in networkInterface.interfaceAddresses) {
                        val inetAddress = address.address
                        // Site-local IPv4 means 10/8, 172.16/12 or 192.168/16, so public and IPv6
                        // addresses are ignored.
                        if (inetAddress is Inet4Address && !inetAddress.isLoopbackAddress && inetAddress.isSiteLocalAddress) {
                            inetAddress.hostAddress?.let { selfIps.add(it) }
                            val broadcast = address.broadcast
                            val broadcastHost = broadcast?.hostAddress
                            if (broadcastHost != null && broadcastHost != "0.0.0.0") {
                                broadcastAddresses.add(broadcastHost)
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // Ignore networking errors while enumerating candidates.
        }

        // Added after the try, so the limited broadcast address is present even when enumeration
        // fails; if an interface already reported it, the set keeps the earlier position.
        broadcastAddresses.add("255.255.255.255")

        if (context != null) {
            try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                cm?.allNetworks?.forEach { network ->
                    val caps = cm.getNetworkCapabilities(network)
                    // Only Wi-Fi networks that are not VPNs contribute gateways, and these
                    // gateways are not filtered against selfIps.
                    if (caps != null && 
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && 
                        !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        val lp = cm.getLinkProperties(network)
                        // Each route with a site-local IPv4 gateway adds it; a route without a
                        // gateway gives null, which fails the is check.
                        lp?.routes?.forEach { route ->
                            val gatewayAddr = route.gateway
                            if (gatewayAddr is Inet4Address && !gatewayAddr.isLoopbackAddress && gatewayAddr.isSiteLocalAddress) {
                                gatewayAddr.hostAddress?.let { candidateHosts.add(it) }
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // Ignore
            }
        }

        // Common hotspot gateway addresses, skipped when they belong to this device
        for (host in listOf("192.168.43.1", "192.168.137.1", "192.168.49.1", "172.20.10.1", "10.42.0.1")) {
            if (!selfIps.contains(host)) {
                candidateHosts.add(host)
            }
        }

        // selfIps is passed as the linked set itself, so its iteration order matches discovery
        // order.
        return LanDiscoveryTargets(
            broadcastAddresses = broadcastAddresses.toList(),
            candidateHosts = candidateHosts.toList(),
            selfIps = selfIps
        )
    }

    fun getLocalIpAddress(context: Context? = null): String {
        val hotspotAddressesFor192 = mutableListOf<String>()
        val hotspotAddressesOthers = mutableListOf<String>()
        val wifiAddressesFor192 = mutableListOf<String>()
        val wifiAddressesOthers = mutableListOf<String>()
        val otherAddressesFor192 = mutableListOf<String>()
        val otherAddressesOthers = mutableListOf<String>()

        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                if (!networkInterface.isLoopback && networkInterface.isUp && !networkInterface.isPointToPoint) {
                    val nameLower = networkInterface.name?.lowercase() ?: ""
                    if (isExcludedInterface(nameLower)) continue

                    val addresses = networkInterface.inetAddresses
                    while (addresses.hasMoreElements()) {
                        val address = addresses.nextElement()
                        if (address is Inet4Address && !address.isLoopbackAddress && address.isSiteLocalAddress) {
                            // continue moves on to the next address of the same interface.
                            val hostAddress = address.hostAddress ?: continue
                            // Hotspot is tested before Wi-Fi, so wlan1 lands in the hotspot lists.
                            if (isHotspotInterface(nameLower)) {
                                if (hostAddress.startsWith("192.168.")) {
                                    hotspotAddressesFor192.add(hostAddress)
                                } else {
                                    hotspotAddressesOthers.add(hostAddress)
                                }
                            } else if (isWifiInterface(nameLower)) {
                                if (hostAddress.startsWith("192.168.")) {
                                    wifiAddressesFor192.add(hostAddress)
                                } else {
                                    wifiAddressesOthers.add(hostAddress)
                                }
                            } else {
                                if (hostAddress.startsWith("192.168.")) {
                                    // Inserted at index 0, so among unclassified interfaces the
                                    // last 192.168. address enumerated wins, whereas the other
                                    // lists keep the first.
                                    otherAddressesFor192.add(0, hostAddress)
                                } else {
                                    otherAddressesOthers.add(hostAddress)
                                }
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // Ignore network interface enumeration failures.
        }

        // Hotspot results return before ConnectivityManager is consulted.
        hotspotAddressesFor192.firstOrNull()?.let { return it }
        hotspotAddressesOthers.firstOrNull()?.let { return it }

        if (context != null) {
            try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                
                // forEach is inline, so the returns below leave getLocalIpAddress directly with an
                // address from the first matching network in allNetworks order.
                cm?.allNetworks?.forEach { network ->
                    val caps = cm.getNetworkCapabilities(network)
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        val lp = cm.getLinkProperties(network)
                        if (lp != null) {
                            // Within one network a 192.168. address is preferred, otherwise its
                            // first site-local IPv4 address, before moving on to the next network.
                            val hostAddresses = lp.linkAddresses.mapNotNull { it.address }.filterIsInstance<Inet4Address>()
                                .filter { !it.isLoopbackAddress && it.isSiteLocalAddress }
                                .mapNotNull { it.hostAddress }
                            hostAddresses.firstOrNull { it.startsWith("192.168.") }?.let { return it }
                            hostAddresses.firstOrNull()?.let { return it }
                        }
                    }
                }
            } catch (_: Exception) {
                // Ignore
            }
        }

        // Reached only when neither a hotspot interface nor a ConnectivityManager Wi-Fi network
        // supplied an address.
        wifiAddressesFor192.firstOrNull()?.let { return it }
        wifiAddressesOthers.firstOrNull()?.let { return it }
        otherAddressesFor192.firstOrNull()?.let { return it }
        otherAddressesOthers.firstOrNull()?.let { return it }

        // Used when no usable site-local IPv4 address was found anywhere.
        return "192.168.43.1"
    }
}
