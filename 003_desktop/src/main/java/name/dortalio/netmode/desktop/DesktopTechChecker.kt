/*
 * Gathers network diagnostics into a map from display label to text. It covers external addresses
 * from public HTTP services, active non-loopback interfaces with their IPv6 addresses and MTU, a
 * captive-portal probe, and the DNS resolvers reported by a leak-test service. Each HTTP read goes
 * through get, which turns a failure or a non-2xx status into null, so each entry falls back to
 * placeholder text instead of throwing. The DNS check needs a fixed order: fetch an id, resolve
 * subdomains built from it, then query the results.
 */
package name.dortalio.netmode.desktop

import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import name.dortalio.netmode.core.checks.TechParsers

class DesktopTechChecker {
    fun run(): Map<String, String> {
        // A linked map keeps insertion order, so callers see entries in the order they are added
        // below.
        val values = linkedMapOf<String, String>()

        // If the first request or its parse gives null, the trace endpoint is tried instead.
        val ipinfo = get("https://ipinfo.io/json")?.let(TechParsers::ipinfo)
            ?: get("https://www.cloudflare.com/cdn-cgi/trace")?.let(TechParsers::traceIp)
        values["Зарубежный адрес"] = ipinfo?.ip ?: "нет ответа"
        values["Страна"] = ipinfo?.country ?: "не определена"
        values["Российский адрес"] = get("https://ipv4-internet.yandex.net/api/v0/ip")
            ?.let(TechParsers::quotedIp) ?: "нет ответа"
        values["Внешний IPv6"] = get("https://ipv6-internet.yandex.net/api/v0/ip")
            ?.let(TechParsers::quotedIp) ?: "нет ответа"

        val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
        values["Интерфейсы"] = interfaces.joinToString(", ") { it.displayName }.ifEmpty { "нет" }
        values["Локальный IPv6"] = interfaces.flatMap { iface ->
            Collections.list(iface.inetAddresses)
                .filter { it is Inet6Address && !it.isLinkLocalAddress }
                .map { it.hostAddress }
        }.joinToString(", ").ifEmpty { "нет" }
        values["MTU интерфейса"] = interfaces.joinToString(", ") { "${it.name} ${it.mtu}" }.ifEmpty { "нет" }

        val probe = (URL("http://connectivitycheck.gstatic.com/generate_204").openConnection() as HttpURLConnection).apply {
            connectTimeout = 4_000
            readTimeout = 4_000
            // Redirects are not followed, so a portal's redirect appears as its own status, such
            // as 302, instead of the final page's code.
            instanceFollowRedirects = false
        }
        values["Портал авторизации"] = try {
            val code = probe.responseCode
            if (code == 204) "не обнаружен (204)" else "ответ HTTP $code"
        } catch (e: Exception) {
            "нет ответа"
        } finally {
            probe.disconnect()
        }

        // An id that is not 6 to 40 lowercase letters or digits is dropped, so it never gets built
        // into a hostname or URL.
        val id = get("https://bash.ws/id")?.trim()?.takeIf { it.matches(Regex("[a-z0-9]{6,40}")) }
        if (id != null) {
            val executor = Executors.newFixedThreadPool(6) { runnable ->
                Thread(runnable, "netmode-dns-check").apply { isDaemon = true }
            }
            try {
                // Resolve unique subdomains so the service can see which resolvers asked for them.
                val futures = (1..6).map { index ->
                    executor.submit<Result<InetAddress>> {
                        runCatching { InetAddress.getByName("$index.$id.bash.ws") }
                    }
                }
                // Each lookup is waited on for up to 3 seconds, and failures or timeouts are
                // ignored.
                futures.forEach { future ->
                    runCatching { future.get(3L, TimeUnit.SECONDS) }
                }
            } finally {
                // shutdownNow attempts to interrupt lookups still running; the threads are
                // daemons, so they never keep the process alive.
                executor.shutdownNow()
            }

            val dns = get("https://bash.ws/dnsleak/test/$id?json")?.let(TechParsers::bashWs)
            values["DNS-резолверы"] = dns?.resolvers?.joinToString(", ") { it.ip }?.ifEmpty { "не определены" }
                ?: "нет ответа"
        } else {
            values["DNS-резолверы"] = "нет ответа"
        }
        return values
    }

    private fun get(url: String): String? = runCatching {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 4_000
            readTimeout = 4_000
            useCaches = false
            setRequestProperty("User-Agent", "NetMode/1.0 (network diagnostics)")
        }
        try {
            if (connection.responseCode !in 200..299) null else connection.connectionText()
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    /**
     * Reads at most 16384 bytes, so a longer body is cut off before it is decoded as UTF-8.
     */
    private fun HttpURLConnection.connectionText(): String =
        inputStream.use { it.readNBytes(16_384).toString(Charsets.UTF_8) }
}
