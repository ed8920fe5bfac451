package name.dortalio.netmode.core.probe

import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.security.cert.TrustAnchor
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import name.dortalio.netmode.core.measure.TlsVersion
import name.dortalio.netmode.core.model.ProbeKind
import name.dortalio.netmode.core.model.ProbeOutcome
import name.dortalio.netmode.core.model.ProbeResult
import name.dortalio.netmode.core.model.ProbeSpec
import name.dortalio.netmode.core.model.ProbeTiming

/**
 * [ProbeTransport] built on [HttpURLConnection]. Failures are mapped onto
 * [ProbeOutcome] values by [ProbeExceptionClassifier]. When certificate trust
 * fails, [IssuerCheck] inspects the presented chain to tell who issued it.
 *
 * Name resolution runs on [dnsExecutor] and is awaited with
 * [ProbeConfig.connectTimeoutMs], so a stuck lookup cannot outlast the probe.
 *
 * [route] resolves names and opens connections; the default is
 * [DefaultProbeNetworkRoute].
 */
class UrlConnectionProbeTransport(
    private val clock: MonotonicClock,
    private val trustRoots: TrustRootsSource,
    private val route: ProbeNetworkRoute = DefaultProbeNetworkRoute,
    private val dnsExecutor: ExecutorService = Companion.resolver,
) : ProbeTransport {

    /** The device's own anchors, without the national anchors mixed in. */
    private val deviceAnchors: Set<TrustAnchor> by lazy { trustRoots.anchors() }

    /** Verifies against both the device and the national anchors, so a
     *  national-CA certificate completes the handshake and can be classified
     *  by [IssuerCheck]. */
    private val verifier: X509TrustManager by lazy {
        CapturingTrustManager.verifying(deviceAnchors + IssuerCheck.nationalAnchors)
    }

    override suspend fun probe(spec: ProbeSpec, config: ProbeConfig): ProbeResult = withContext(Dispatchers.IO) {
        val startedAt = clock.millis()
        try {
            when (spec.kind) {
                ProbeKind.DNS -> resolve(spec, config, startedAt)
                ProbeKind.HTTPS, ProbeKind.GENERATE_204 -> request(spec, config, startedAt)
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation, and the interrupted lookup converted below, must propagate
            // rather than become a probe result.
            throw e
        } catch (e: RequestFailure) {
            // request() always wraps the exception it caught, so the cause is expected to be
            // present.
            val cause = requireNotNull(e.cause)
            // Certificate failures get a closer look at the chain; everything else is classified directly.
            if (cause is SSLPeerUnverifiedException ||
                (cause is SSLHandshakeException && ProbeExceptionClassifier.isCertificateFailure(cause))
            ) {
                // A certificate failure is retried with a chain-recording trust manager instead of
                // being classified from the exception alone.
                inspectUntrusted(spec, config, startedAt)
            } else {
                result(
                    spec,
                    ProbeExceptionClassifier.classify(cause, e.phase, secure = spec.target.startsWith("https:")),
                    startedAt,
                    detail = ProbeExceptionClassifier.detail(cause, e.phase),
                )
            }
        } catch (e: Exception) {
            // Failures outside the connection attempt, such as a malformed target rejected by
            // URL(), are classified as a non-secure DNS-phase failure.
            result(
                spec,
                ProbeExceptionClassifier.classify(e, ProbePhase.DNS, secure = false),
                startedAt,
                detail = ProbeExceptionClassifier.detail(e, ProbePhase.DNS),
            )
        }
    }

    private fun resolve(spec: ProbeSpec, config: ProbeConfig, startedAt: Long): ProbeResult {
        // The lookup runs on the executor so the connect timeout can bound it; a blocking resolve
        // on this thread could not be timed out.
        val lookup = dnsExecutor.submit(Callable { route.resolve(spec.target) })
        val addresses = try {
            lookup.get(config.connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // Cancelling with interruption frees the pool thread if the resolver responds to
            // interrupts.
            lookup.cancel(true)
            return result(spec, ProbeOutcome.TIMEOUT, startedAt, detail = "dns timeout")
        } catch (_: InterruptedException) {
            lookup.cancel(true)
            // Restores the interrupt flag and surfaces it as cancellation, which probe() rethrows.
            Thread.currentThread().interrupt()
            throw CancellationException("DNS lookup interrupted")
        } catch (e: ExecutionException) {
            // The executor wraps whatever route.resolve threw; fall back to the wrapper if it has
            // no cause.
            val cause = e.cause ?: e
            return result(
                spec,
                ProbeExceptionClassifier.classify(cause, ProbePhase.DNS, secure = false),
                startedAt,
                detail = ProbeExceptionClassifier.detail(cause, ProbePhase.DNS),
            )
        }
        // An answer made up only of wildcard or loopback addresses counts as a blocked name.
        val meaningful = addresses.any { !it.isAnyLocalAddress && !it.isLoopbackAddress }
        // An empty answer has no meaningful address and so also counts as DNS_BLOCKED.
        val outcome = if (meaningful) ProbeOutcome.REACHABLE else ProbeOutcome.DNS_BLOCKED
        // IPv4 is preferred for the detail; an empty answer leaves the detail null.
        val answer = addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull()
        return result(spec, outcome, startedAt, detail = answer?.hostAddress)
    }

    private fun request(spec: ProbeSpec, config: ProbeConfig, startedAt: Long): ProbeResult {
        val url = URL(spec.target)
        val lookup = dnsExecutor.submit(Callable { route.resolve(url.host) })
        val addresses = try {
            lookup.get(config.connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            lookup.cancel(true)
            return result(spec, ProbeOutcome.TIMEOUT, startedAt, detail = "dns timeout")
        } catch (_: InterruptedException) {
            lookup.cancel(true)
            Thread.currentThread().interrupt()
            throw CancellationException("DNS lookup interrupted")
        } catch (e: ExecutionException) {
            val cause = e.cause ?: e
            return result(
                spec,
                ProbeExceptionClassifier.classify(cause, ProbePhase.DNS, secure = false),
                startedAt,
                detail = ProbeExceptionClassifier.detail(cause, ProbePhase.DNS),
            )
        }
        // all() is true on an empty list, so an empty answer is treated as blocked here too.
        val onlyLocal = addresses.all { it.isAnyLocalAddress || it.isLoopbackAddress }
        if (onlyLocal) {
            return result(
                spec,
                ProbeOutcome.DNS_BLOCKED,
                startedAt,
                detail = addresses.firstOrNull()?.hostAddress,
            )
        }

        // Splits the timing. With startedAt 1000, dnsDone 1040, connected 1120 and the status read
        // at 1300, the phases are 40, 80 and 180 ms.
        val dnsDone = clock.millis()
        var connection: HttpURLConnection? = null
        // How far the request got, used to classify a failure.
        var phase = ProbePhase.CONNECT
        return try {
            connection = route.open(url)
            // HEAD needs no body. A 3xx is reported as its own status instead of the redirect
            // target's, which matters for expectStatus.
            connection.requestMethod = "HEAD"
            connection.instanceFollowRedirects = false
            connection.connectTimeout = config.connectTimeoutMs
            connection.readTimeout = config.readTimeoutMs
            connection.useCaches = false
            connection.setRequestProperty("User-Agent", config.userAgent)
            // Asks the server not to keep the socket, so a later probe opens its own connection
            // and its connect time is measured.
            connection.setRequestProperty("Connection", "close")
            connection.connect()
            val connected = clock.millis()

            // The negotiated cipher suite, or null when it cannot be read.
            val cipherSuite = (connection as? HttpsURLConnection)
                ?.runCatching { cipherSuite }?.getOrNull()

            // Set before reading the status so a failure after connect() is classified as a
            // response failure.
            phase = ProbePhase.RESPONSE
            val status = connection.responseCode
            val timing = ProbeTiming(
                dnsMs = dnsDone - startedAt,
                connectMs = connected - dnsDone,
                responseMs = clock.millis() - connected,
            )

            // A null expectStatus accepts any status. Otherwise only an exact match is REACHABLE.
            val outcome = when (spec.expectStatus) {
                null -> ProbeOutcome.REACHABLE
                status -> ProbeOutcome.REACHABLE
                else -> ProbeOutcome.UNEXPECTED_RESPONSE
            }
            result(spec, outcome, startedAt, httpStatus = status).copy(
                timing = timing,
                tlsVersion = TlsVersion.fromCipherSuite(cipherSuite),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Carries the phase reached out to probe(), which unwraps it.
            throw RequestFailure(phase, e)
        } finally {
            // Runs on every path, so the route sees each opened connection released.
            connection?.disconnect()
            connection?.let(route::released)
        }
    }

    /**
     * The certificate did not validate. Repeat the handshake with a trust
     * manager that records the chain it is offered, so [IssuerCheck] can tell
     * who issued it.
     *
     * A retry that fails for another reason is reported as that failure.
     */
    private fun inspectUntrusted(spec: ProbeSpec, config: ProbeConfig, startedAt: Long): ProbeResult {
        val url = URL(spec.target)
        // Wraps the verifier trusting device plus national anchors, so a national-CA chain can
        // handshake and still be recorded.
        val capturing = CapturingTrustManager(verifier)
        // Advanced to the handshake once the socket exists; a failure below is classified by this marker.
        var phase = ProbePhase.CONNECT
        return try {
            val context = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(capturing), null)
            }
            var negotiated: String? = null
            try {
                // URL.port is -1 when the target gives none, so the scheme's default port is used.
                val socket = route.tlsSocket(context, url.host, url.port.takeIf { it > 0 } ?: url.defaultPort, config.connectTimeoutMs)
                try {
                    // SNI tells the server which host the probe is for.
                    socket.use { s ->
                        phase = ProbePhase.TLS_HANDSHAKE
                        // The read timeout also bounds a server that stalls mid-handshake.
                        s.soTimeout = config.readTimeoutMs
                        s.sslParameters = s.sslParameters.apply {
                            serverNames = java.util.Collections.singletonList(SNIHostName(url.host))
                        }
                        s.startHandshake()
                        // Only set when the handshake succeeds. For example, "TLSv1.3" is later
                        // reported as "1.3".
                        negotiated = s.session.protocol
                    }
                } finally {
                    // Runs after use() has closed the socket, including when the handshake throws.
                    route.released(socket)
                }
            } catch (e: SSLHandshakeException) {
                // Only a certificate failure on a captured chain goes on to the issuer check.
                if (capturing.chain.isEmpty() || !ProbeExceptionClassifier.isCertificateFailure(e)) throw e
            }
            // Reached after a successful handshake, or after a certificate failure with a captured
            // chain.
            val inspection = IssuerCheck.inspect(url.host, capturing.chain, IssuerCheck.nationalAnchors, deviceAnchors)
            val found = result(spec, inspection.outcome, startedAt, detail = inspection.detail)
            if (inspection.outcome == ProbeOutcome.TLS_UNTRUSTED) {
                found.copy(tlsVersion = negotiated?.removePrefix("TLSv"))
            } else {
                found
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A retry failure is reported with the phase it reached, always as secure.
            result(
                spec,
                ProbeExceptionClassifier.classify(e, phase, secure = true),
                startedAt,
                detail = ProbeExceptionClassifier.detail(e, phase),
            )
        }
    }

    /**
     * Elapsed time is taken when the result is built, so it covers all work done before.
     */
    private fun result(
        spec: ProbeSpec,
        outcome: ProbeOutcome,
        startedAt: Long,
        httpStatus: Int? = null,
        detail: String? = null,
    ) = ProbeResult(spec, outcome, httpStatus, clock.millis() - startedAt, detail)

    private class RequestFailure(val phase: ProbePhase, cause: Exception) : Exception(cause)

    private companion object {
        /** Shared lookup pool; daemon threads so pending lookups don't keep the process alive. */
        val resolver: ExecutorService = Executors.newCachedThreadPool { r ->
            Thread(r, "netmode-dns").apply { isDaemon = true }
        }
    }
}
