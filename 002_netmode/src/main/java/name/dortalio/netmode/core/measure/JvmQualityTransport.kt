/*
 * Measures network quality on the JVM by timing a DNS lookup and an HTTPS HEAD request per host,
 * streaming capped downloads and comparing network fingerprints. DNS lookups run on a small
 * bounded pool so that a lookup which hangs can be abandoned after its timeout. Every HTTP
 * connection is recorded in a shared set while it is open. This lets close(), called from another
 * thread, disconnect requests already in flight and stop download loops through the volatile
 * closed flag.
 */
package name.dortalio.netmode.core.measure

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.Proxy
import java.net.URL
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The network identity lists each up, non-loopback interface as name:addr,addr, then joins them
 * with semicolons. Both the addresses and the interfaces are sorted, so the order in which they
 * are enumerated never changes the identity.
 */
class JvmQualityTransport(
    private val resolve: (String) -> Unit = { host -> InetAddress.getAllByName(host) },
    private val open: (URL) -> HttpURLConnection = { url ->
        url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
    },
    private val networkIdentity: () -> String = {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .map { network ->
                network.name + ':' +
                    Collections.list(network.inetAddresses)
                        .map(InetAddress::getHostAddress)
                        .sorted()
                        .joinToString(",")
            }
            .sorted()
            .joinToString(";")
    },
) : QualityTransport {
    // Captured once at construction and null if enumeration throws; when it is null,
    // networkChanged always returns false.
    private val initialNetwork = runCatching(networkIdentity).getOrNull()
    private val connections = ConcurrentHashMap.newKeySet<HttpURLConnection>()
    // Two fixed daemon threads with a queue of six: a lookup submitted while eight are pending is
    // rejected by AbortPolicy. observe catches that rejection as an ordinary failed observation.
    private val dns = ThreadPoolExecutor(
        2,
        2,
        0L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(6),
        ThreadFactory { runnable ->
            Thread(runnable, "netmode-quality-dns").apply { isDaemon = true }
        },
        ThreadPoolExecutor.AbortPolicy(),
    )

    // Volatile so that download loops on IO threads see a close() made elsewhere.
    @Volatile private var closed = false

    override fun monotonicMs(): Long = System.nanoTime() / 1_000_000

    // An identity that cannot be read counts as unchanged; only two known identities that differ
    // report a change.
    override suspend fun networkChanged(): Boolean = runInterruptible(Dispatchers.IO) {
        val current = runCatching(networkIdentity).getOrNull()
        current != null && initialNetwork != null && current != initialNetwork
    }

    private fun connection(url: URL): HttpURLConnection {
        check(!closed)
        return open(url).also {
            connections += it
            // The connection is registered before this second check. A close() racing with
            // check(!closed) therefore either finds it in the set or is caught here.
            if (closed) {
                it.disconnect()
                throw IllegalStateException("closed")
            }
            it.connectTimeout = 1500
            it.readTimeout = 1500
            // With redirects off, a 3xx status is taken as this host's own answer.
            it.instanceFollowRedirects = false
            it.useCaches = false
            it.setRequestProperty("Cache-Control", "no-cache, no-store")
        }
    }

    override suspend fun observe(target: QualityTarget): QualityObservation =
        runInterruptible(Dispatchers.IO) {
            // Taken before DNS, so the latency covers lookup, connect and the HEAD round trip.
            val started = monotonicMs()
            var dnsMs: Long? = null
            var connection: HttpURLConnection? = null
            try {
                val lookup = dns.submit<Unit> { resolve(target.host) }
                try {
                    // A lookup slower than 1500 ms throws TimeoutException, which the generic
                    // catch turns into an observation with null latency and null dnsMs.
                    lookup.get(1500, TimeUnit.MILLISECONDS)
                    dnsMs = monotonicMs() - started
                } finally {
                    // Interrupts a lookup that is still running so its pool thread is freed; this
                    // has no effect once the lookup has finished.
                    lookup.cancel(true)
                }
                connection = connection(URL("https", target.host, target.port, "/"))
                connection.requestMethod = "HEAD"
                val status = connection.responseCode
                QualityObservation(
                    latencyMs = if (status in 200..399) {
                        (monotonicMs() - started).coerceAtLeast(1)
                    } else {
                        null
                    },
                    dnsMs = dnsMs,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: InterruptedException) {
                throw error
            } catch (_: Exception) {
                // After close(), check(!closed) throws here too, so observations yield null
                // latency.
                QualityObservation(latencyMs = null, dnsMs = dnsMs)
            } finally {
                connection?.let {
                    connections -= it
                    it.disconnect()
                }
            }
        }

    override suspend fun download(
        target: DownloadTarget,
        maxBytes: Long,
        received: (Long) -> Unit,
    ) = runInterruptible(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = connection(URL(target.url))
            connection.requestMethod = "GET"
            // For maxBytes 1000000 this sends bytes=0-999999; a 200 from a server ignoring Range
            // is accepted, and the read loop enforces the cap either way.
            connection.setRequestProperty("Range", "bytes=0-${maxBytes - 1}")
            val status = connection.responseCode
            if (status !in 200..299) return@runInterruptible
            connection.inputStream.use { input ->
                val buffer = ByteArray(16 * 1024)
                var downloaded = 0L
                // The 10 s limit starts after the response headers, so connect time is excluded.
                val deadline = monotonicMs() + 10_000
                while (!closed && !Thread.currentThread().isInterrupted && downloaded < maxBytes &&
                    monotonicMs() < deadline
                ) {
                    // The read length is capped by the remaining allowance: with 5000 bytes left,
                    // at most 5000 are read, so downloaded never exceeds maxBytes.
                    val count = input.read(
                        buffer,
                        0,
                        minOf(buffer.size.toLong(), maxBytes - downloaded).toInt(),
                    )
                    if (count < 0) break
                    downloaded += count
                    // Each chunk is reported as it arrives, so the caller can follow the speed
                    // while the download runs.
                    received(count.toLong())
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failed download ends quietly; bytes already reported stay counted.
        } finally {
            connection?.let {
                connections -= it
                it.disconnect()
            }
        }
    }

    override fun close() {
        // The flag is set first so new connections fail and running loops stop. Disconnecting then
        // unblocks pending reads, and shutdownNow interrupts the DNS threads.
        closed = true
        connections.forEach(HttpURLConnection::disconnect)
        connections.clear()
        dns.shutdownNow()
    }
}
