/*
 * Checks whether a target URL answers over HTTPS, either directly or through a proxy, and reports
 * the result as a ProxyPathResult. Each check runs in order: resolve a name, connect, optionally
 * tunnel, do a TLS handshake, send one GET and read the status. All of these share one time
 * budget. A scheduled deadline closes the socket when the budget runs out, and the DNS lookup
 * waits only for the time that remains. The mutable `stage` records the current step, so a plain
 * IOException is reported as that step's failure.
 */
package name.dortalio.netmode.core.checks

import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class ProxyCheckTransport(
    private val network: ProxyCheckNetwork = SystemProxyCheckNetwork,
    private val tlsFactory: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory,
    private val timeoutMs: Int = 8_000,
) {
    fun check(target: String, proxy: ProxyConfig? = null): ProxyPathResult {
        // This runs outside the try, so a target that is not listed throws
        // IllegalArgumentException to the caller.
        require(target in PublicTechTargets.proxyComparison)
        val started = System.nanoTime()
        val timedOut = AtomicBoolean(false)
        // An IOException from network.socket() or URL parsing is reported as CONNECT.
        var stage = ProxyCheckFailure.CONNECT
        return try {
            network.socket().use { socket ->
                // Closing the socket on expiry unblocks any pending I/O.
                val deadline = deadlines.schedule({
                    // The flag is set before closing so the catch reports TIMEOUT rather than the
                    // exception that the close causes.
                    timedOut.set(true)
                    runCatching { socket.close() }
                }, timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                try {
                    val url = URL(target)
                    stage = ProxyCheckFailure.DNS
                    // The proxy host is resolved when there is one, because the socket connects to
                    // the proxy rather than the target.
                    val lookup = dns.submit(Callable { network.resolve(proxy?.host ?: url.host) })
                    val address = try {
                        // The wait is whatever remains of the budget, at least 1 ms; after 7,995
                        // of 8,000 ms it waits 5 ms. An empty result counts as a DNS failure.
                        lookup.get(
                            (timeoutMs - elapsed(started)).coerceAtLeast(1), TimeUnit.MILLISECONDS,
                        ).firstOrNull() ?: throw CheckException(ProxyCheckFailure.DNS)
                    } finally { lookup.cancel(true) }
                    // The deadline may fire during the lookup, before the socket is used, so this
                    // check stops a connect on a closed socket.
                    if (timedOut.get()) throw SocketTimeoutException()
                    stage = ProxyCheckFailure.CONNECT
                    // soTimeout bounds each read separately, while the connect call gets its own
                    // bound.
                    socket.soTimeout = timeoutMs
                    socket.connect(InetSocketAddress(address, proxy?.port ?: 443), timeoutMs)
                    if (proxy != null) {
                        stage = ProxyCheckFailure.PROXY
                        ProxyTunnel.connect(socket, url.host, 443, proxy)
                    }
                    stage = ProxyCheckFailure.TLS
                    // With autoClose false, closing the TLS socket leaves the raw socket to the
                    // outer use block.
                    tlsFactory.createSocket(socket, url.host, 443, false).use { secureSocket ->
                        val tls = secureSocket as SSLSocket
                        tls.soTimeout = timeoutMs
                        // With HTTPS endpoint identification, a certificate that does not match
                        // url.host fails the handshake with an SSLException.
                        tls.sslParameters = tls.sslParameters.apply {
                            endpointIdentificationAlgorithm = "HTTPS"
                        }
                        tls.startHandshake()
                        stage = ProxyCheckFailure.HTTP
                        tls.getOutputStream().write(
                            ("GET ${url.file} HTTP/1.1\r\nHost: ${url.host}\r\n" +
                                "User-Agent: NetMode/diagnostics\r\n" +
                                "Accept: application/json, text/plain\r\nConnection: close\r\n\r\n")
                                .toByteArray(Charsets.US_ASCII),
                        )
                        val response = ProxyTunnel.httpStatus(tls.getInputStream())
                        // This catches a deadline that fires while the status is being read.
                        if (timedOut.get()) throw SocketTimeoutException()
                        // A non-2xx status keeps httpStatus but marks the failure as HTTP.
                        ProxyPathResult(
                            elapsed(started), response,
                            if (response in 200..299) null else ProxyCheckFailure.HTTP,
                        )
                    }
                } finally { deadline.cancel(false) }
            }
        } catch (error: Exception) {
            // The order matters: the timeout comes first, and CheckException and SSLException both
            // come before the IOException branch that they subclass. A submit rejected when all 8
            // threads and 8 queue slots are busy falls to ERROR.
            val failure = when {
                timedOut.get() || error is SocketTimeoutException || error is TimeoutException ->
                    ProxyCheckFailure.TIMEOUT
                error is CheckException -> error.failure
                error is ExecutionException && error.cause is UnknownHostException ->
                    ProxyCheckFailure.DNS
                error is SSLException -> ProxyCheckFailure.TLS
                error is IOException -> stage
                else -> ProxyCheckFailure.ERROR
            }
            ProxyPathResult(elapsed(started), failure = failure)
        }
    }

    private companion object {
        /**
         * One daemon thread runs the deadlines for every check.
         */
        val deadlines = Executors.newSingleThreadScheduledExecutor { Thread(it, "proxy-deadline").apply { isDaemon = true } }
        val dns = ThreadPoolExecutor(8, 8, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(8)) {
            Thread(it, "proxy-dns").apply { isDaemon = true }
        }
        fun elapsed(started: Long) = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
    }
}
