package name.dortalio.netmode.core.checks

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.util.Locale

fun publicDnsAddress(value: String): Boolean {
    // Strings without ':' must be four numeric octets, so that branch never hands a hostname to
    // getByName.
    if (value.length !in 3..45 || !value.matches(Regex("[0-9a-fA-F:.]+"))) return false
    if (!value.contains(':')) {
        val parts = value.split('.').map { it.toIntOrNull() ?: return false }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return false
        if (parts[0] == 0 || parts[0] >= 224) return false
        if (parts[0] == 100 && parts[1] in 64..127) return false
    }
    val address = runCatching { InetAddress.getByName(value) }.getOrNull() ?: return false
    return !address.isAnyLocalAddress && !address.isLoopbackAddress &&
        !address.isLinkLocalAddress && !address.isSiteLocalAddress &&
        !address.isMulticastAddress &&
        !value.lowercase(Locale.ROOT).startsWith("fc") &&
        !value.lowercase(Locale.ROOT).startsWith("fd")
}

/**
 * Returns the body of a 2xx response, or null for any other status, an exception, or an oversized
 * body.
 */
fun dnsHttpGet(address: String): String? = runCatching {
    val connection = URL(address).openConnection(Proxy.NO_PROXY) as HttpURLConnection
    try {
        connection.connectTimeout = 2_500
        connection.readTimeout = 2_500
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("User-Agent", "NetMode (DNS diagnostics)")
        // Redirects are not followed, so a 3xx response returns null.
        if (connection.responseCode !in 200..299) return@runCatching null
        connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            // Bodies up to 65,536 bytes are returned. One that ends past that limit exits the loop
            // and gives null.
            while (output.size() <= 65_536) {
                val count = input.read(buffer)
                if (count < 0) return@use String(output.toByteArray())
                output.write(buffer, 0, count)
            }
            // Ответ больше лимита — не используется.
            null
        }
    } finally {
        connection.disconnect()
    }
}.getOrNull()
