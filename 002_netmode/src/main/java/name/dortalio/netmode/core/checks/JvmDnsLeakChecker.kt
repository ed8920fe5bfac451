/*
 * Finds which DNS resolvers answer this device's lookups, plus its exit address, by running
 * bash.ws, Akamai and ipleak.net probes in parallel on a shared four-thread pool. Each probe adds
 * its source name to a concurrent failure set on a null result, an exception or a rejection, and
 * every wait counts against one 14-second deadline. Up to six public resolver addresses then get
 * country and org, either from a matching exit result or from a per-address ipleak.net request.
 */
package name.dortalio.netmode.core.checks

import name.dortalio.netmode.core.json.JsonMap
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class JvmDnsLeakChecker(
    private val get: (String) -> String? = ::dnsHttpGet,
    private val lookup: (String) -> List<String> = { host ->
        InetAddress.getAllByName(host).mapNotNull(InetAddress::getHostAddress)
    },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    fun check(context: DnsRouteContext): DnsCheckResult {
        val failures = ConcurrentHashMap.newKeySet<String>()
        val pending = mutableListOf<Future<*>>()
        // One absolute deadline, so all awaits together wait about 14 seconds, not 14 each.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(14)
        return try {
            val bash = task(failures, pending, "bash.ws") {
                // An id outside 6 to 40 lowercase letters or digits gives null, which marks
                // bash.ws as failed.
                val id = get("https://bash.ws/id")?.trim()?.takeIf { it.matches(Regex("[a-z0-9]{6,40}")) }
                    ?: return@task null
                // Resolve test names under the id so the service can record which resolvers asked.
                repeat(3) { index ->
                    if (Thread.currentThread().isInterrupted) return@task null
                    // Answers are discarded; with id abc123 the names are 1.abc123.bash.ws to
                    // 3.abc123.bash.ws.
                    runCatching { lookup("${index + 1}.$id.bash.ws") }
                }
                get("https://bash.ws/dnsleak/test/$id?json")?.let(TechParsers::bashWs)
            }
            // Keeps at most four public addresses; an empty list becomes null, which counts as a
            // failure.
            val akamai = task(failures, pending, "Akamai") {
                lookup("whoami.akamai.net")
                    .filter(::publicDnsAddress)
                    .take(4)
                    .takeIf { it.isNotEmpty() }
            }
            val external = task(failures, pending, "ipleak.net") {
                get("https://ipleak.net/json/")?.let(::parseIpLeak)
            }
            val bashResult = await(deadline, failures, "bash.ws", bash)
            val akamaiIps = await(deadline, failures, "Akamai", akamai).orEmpty()
            // The ipleak.net exit wins; the bash.ws exit is only the fallback.
            val exit = await(deadline, failures, "ipleak.net", external) ?: bashResult?.exit
            // Bash.ws resolvers come before Akamai's, exact-string duplicates are dropped, and the
            // cap of six limits the metadata tasks.
            val seen = (bashResult?.resolvers.orEmpty().map { it.ip } + akamaiIps)
                .distinct()
                .filter(::publicDnsAddress)
                .take(6)
            // associateWith submits every task before mapValues awaits any, so they run in
            // parallel; a match with either exit address skips the request, and a fetched record
            // is kept only if it matches the resolver's address.
            val metadata = seen.associateWith { ip ->
                task(failures, pending, "resolver metadata") {
                    listOfNotNull(exit, bashResult?.exit)
                        .firstOrNull { DnsLeakAnalysis.address(it.ip) == DnsLeakAnalysis.address(ip) }
                        ?: get("https://ipleak.net/json/$ip")?.let(::parseIpLeak)
                            ?.takeIf { DnsLeakAnalysis.address(it.ip) == DnsLeakAnalysis.address(ip) }
                }
            }.mapValues { (_, value) -> await(deadline, failures, "resolver metadata", value) }
            // Bash.ws resolvers outside seen are dropped, and an empty bash.ws observation is left
            // out.
            val observations = buildList {
                bashResult?.resolvers
                    ?.filter { it.ip in seen }
                    ?.takeIf(List<SeenResolver>::isNotEmpty)
                    ?.let { add(DnsObservation("bash.ws", it.map { resolver -> enriched(metadata, resolver) })) }
                if (akamaiIps.isNotEmpty()) {
                    add(DnsObservation("Akamai", akamaiIps.map { enriched(metadata, SeenResolver(it, null, null)) }))
                }
            }
            DnsCheckResult(clock(), context, exit, observations, failures.toSet())
        } finally {
            // Interrupts unfinished tasks on both normal return and exception; the bash.ws task
            // checks for this between lookups.
            pending.forEach { if (!it.isDone) it.cancel(true) }
        }
    }

    // A rejected submit records the failure and returns null, so that future never reaches
    // pending.
    private fun <T> task(
        failures: MutableSet<String>,
        pending: MutableList<Future<*>>,
        source: String,
        action: () -> T?,
    ): Future<T?>? {
        return try {
            executor.submit(Callable {
                try {
                    action().also { if (it == null) failures += source }
                } catch (_: Exception) {
                    failures += source
                    null
                }
            }).also(pending::add)
        } catch (_: RejectedExecutionException) {
            failures += source
            null
        }
    }

    private fun <T> await(
        deadline: Long,
        failures: MutableSet<String>,
        source: String,
        future: Future<T?>?,
    ): T? {
        return try {
            // Past the deadline the wait is 1 ns, so finished futures still yield values; a null
            // future returns null without adding a new failure.
            future?.get((deadline - System.nanoTime()).coerceAtLeast(1), TimeUnit.NANOSECONDS)
        } catch (_: Exception) {
            failures += source
            future?.cancel(true)
            null
        }
    }

    // Non-null metadata fields override the resolver's own; no entry leaves it unchanged.
    private fun enriched(metadata: Map<String, SeenResolver?>, resolver: SeenResolver): SeenResolver {
        val discovered = metadata[resolver.ip] ?: return resolver
        return resolver.copy(
            country = discovered.country ?: resolver.country,
            org = discovered.org ?: resolver.org,
        )
    }

    companion object {
        /**
         * Shared by all instances: 4 threads and 24 queued tasks before rejection, with daemon
         * threads that exit after 30 idle seconds.
         */
        private val executor = ThreadPoolExecutor(
            4,
            4,
            30,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(24),
            ThreadFactory { runnable ->
                Thread(runnable, "netmode-dns").apply { isDaemon = true }
            },
        ).apply { allowCoreThreadTimeOut(true) }

        /**
         * Any error or a non-public ip gives null; as_number 64500 and isp_name Net give org
         * AS64500 Net, and if neither is present org is null.
         */
        fun parseIpLeak(json: String): SeenResolver? = runCatching {
            val root = JsonMap.parse(json)
            val ip = root.optString("ip").takeIf(::publicDnsAddress) ?: return null
            val asNumber = root.optString("as_number").takeIf { it.matches(Regex("[0-9]{1,10}")) }
            val asName = root.optString("isp_name").takeIf(String::isNotBlank)?.take(160)
            val country = root.optString("country_code").takeIf { it.matches(Regex("[A-Za-z]{2}")) }?.uppercase()
            SeenResolver(
                ip,
                country,
                org = listOfNotNull(asNumber?.let { "AS$it" }, asName).joinToString(" ").takeIf(String::isNotBlank),
            )
        }.getOrNull()
    }
}

/**
 * Text must be 3 to 45 hex digits, colons or dots. Without a colon it must be four parts of 0 to
 * 255, with a first part that is neither 0 nor 224 or above, and first two parts not in 100.64 to
 * 100.127.
 */
fun publicDnsAddress(value: String): Boolean {
    if (value.length !in 3..45 || !value.matches(Regex("[0-9a-fA-F:.]+"))) return false
    if (!value.contains(':')) {
        val parts = value.split('.').map { it.toIntOrNull() ?: return false }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return false
        if (parts[0] == 0 || parts[0] >= 224) return false
        if (parts[0] == 100 && parts[1] in 64..127) return false
    }
    // Unparseable text fails; an fc or fd prefix excludes IPv6 unique local addresses.
    val address = runCatching { InetAddress.getByName(value) }.getOrNull() ?: return false
    return !address.isAnyLocalAddress && !address.isLoopbackAddress &&
        !address.isLinkLocalAddress && !address.isSiteLocalAddress &&
        !address.isMulticastAddress &&
        !value.lowercase(Locale.ROOT).startsWith("fc") &&
        !value.lowercase(Locale.ROOT).startsWith("fd")
}

/**
 * Uses no proxy and 2.5-second timeouts, and returns null for redirects, non-2xx codes, oversized
 * bodies or any exception.
 */
fun dnsHttpGet(address: String): String? = runCatching {
    val connection = URL(address).openConnection(Proxy.NO_PROXY) as HttpURLConnection
    try {
        connection.connectTimeout = 2_500
        connection.readTimeout = 2_500
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("User-Agent", "NetMode (DNS diagnostics)")
        if (connection.responseCode !in 200..299) return@runCatching null
        connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            // Returns bodies up to 65,536 bytes; reading past that before end of stream gives
            // null.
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
