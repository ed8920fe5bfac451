/*
 * Drives ProbeEngine and UrlConnectionProbeTransport against real loopback servers and a scripted
 * ProbeNetworkRoute, checking how each failure becomes a ProbeOutcome. Certs loads a test keystore
 * and builds HTTPS servers plus a socket factory trusting its root. Route resolves fixed names and
 * hands connections to those servers. Every server and socket a test opens registers a closer, and
 * the AfterTest hook runs them so ports and accept threads don't outlive the test. Further tests
 * cover issuer classification, phase timing under a scripted clock, the fallback transport and the
 * exception classifier.
 */
package name.dortalio.netmode.core.probe

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.IOException
import java.net.*
import java.security.*
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import javax.net.ssl.*
import kotlin.concurrent.thread
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import name.dortalio.netmode.core.model.*
import name.dortalio.netmode.core.model.ProbeOutcome.*

/** Test certificates (keytool, EC P-256): `ca` (Test Root CA) and, signed by it, `site` (ip 127.0.0.1) and `other` (dns other.test). */
internal object Certs {
    private val pw = "changeit".toCharArray()
    // Loads the PKCS12 store from the test classpath on first use of Certs; a missing resource
    // fails at the !! call.
    private val store = KeyStore.getInstance("PKCS12").apply { Certs::class.java.getResourceAsStream("/core/certs.p12")!!.use { load(it, pw) } }
    fun chain(alias: String) = store.getCertificateChain(alias).map { it as X509Certificate }
    val ca = setOf(TrustAnchor(store.getCertificate("ca") as X509Certificate, null))
    // Client socket factory whose trust manager verifies against the test root, so HTTPS probes
    // sent through Route accept the site certificate.
    val trusting: SSLSocketFactory = SSLContext.getInstance("TLS").apply { init(null, arrayOf(CapturingTrustManager.verifying(ca)), null) }.socketFactory
    fun server(alias: String): HttpsServer {
        // A fresh in-memory store holding only this alias's key and chain makes the server present
        // exactly that certificate.
        val keys = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry(alias, store.getKey(alias, pw), pw, store.getCertificateChain(alias)) }
        val context = SSLContext.getInstance("TLS").apply { init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, pw) }.keyManagers, null, null) }
        // Port 0 binds a free loopback port. The handler answers 200 with -1 as the length, which
        // tells HttpServer there is no body.
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
    }
}

class ProbeEngineTest {
    /**
     * Copy-on-write, because the accept threads started by raw append sockets from other threads.
     */
    private val closers = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()
    @AfterTest fun close() = closers.forEach { it() }

    /** Names resolve to a public-looking address, except `zero.test` (0.0.0.0), `nx.test` (none) and `slow.test` (hangs). */
    private class Route(private val tls: SSLSocketFactory?) : ProbeNetworkRoute {
        /**
         * slow.test blocks the resolving thread for ten seconds, longer than the three-second hard
         * limit used in the batch test.
         */
        override fun resolve(host: String): Array<InetAddress> = when (host) {
            "nx.test" -> throw UnknownHostException(host)
            "zero.test" -> arrayOf(InetAddress.getByAddress(host, ByteArray(4)))
            "slow.test" -> { Thread.sleep(10_000); emptyArray() }
            else -> arrayOf(InetAddress.getByAddress(host, byteArrayOf(192.toByte(), 0, 2, 1)))
        }
        /**
         * NO_PROXY keeps loopback traffic direct. The supplied factory replaces default trust only
         * on HTTPS connections.
         */
        override fun open(url: URL) = (url.openConnection(Proxy.NO_PROXY) as HttpURLConnection)
            .also { if (tls != null && it is HttpsURLConnection) it.sslSocketFactory = tls }
        override fun tlsSocket(context: SSLContext, host: String, port: Int, timeoutMs: Int) =
            DefaultProbeNetworkRoute.tlsSocket(context, host, port, timeoutMs)
    }

    private fun https(alias: String) = Certs.server(alias).also { s -> closers += { s.stop(0) } }.address.port
    private fun http(): Int = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
        start(); closers += { stop(0) }
    }.address.port
    /** Accepts connections; closes them at once ([reset]) or keeps them silent. */
    private fun raw(reset: Boolean): Int {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress()); closers += server::close
        // The loop ends when the closer shuts the server socket and accept throws, which
        // runCatching absorbs. Silent sockets stay open until their own closers run.
        thread(isDaemon = true) { runCatching { while (true) server.accept().let { if (reset) it.close() else closers += it::close } } }
        return server.localPort
    }
    private fun spec(id: String, target: String, kind: ProbeKind = ProbeKind.HTTPS, expect: Int? = null) =
        ProbeSpec(id, id, target, kind, expect)
    private fun transport(tls: SSLSocketFactory?, clock: MonotonicClock = JvmProbePlatform.clock, roots: Set<TrustAnchor> = Certs.ca) =
        UrlConnectionProbeTransport(clock, { roots }, Route(tls))

    @Test fun `batch over local servers gives each outcome in input order`() = runBlocking {
        val http = http()
        // Binding then closing a socket yields a port with nothing listening, so the connection is
        // refused.
        val closed = ServerSocket(0).run { close(); localPort }
        val s = listOf("silent" to "http://127.0.0.1:${raw(false)}/", "https" to "https://127.0.0.1:${https("site")}/",
            "g204" to "http://127.0.0.1:$http/generate_204", "stub" to "http://127.0.0.1:$http/", "zero" to "https://zero.test/",
            "refused" to "http://127.0.0.1:$closed/", "reset" to "https://127.0.0.1:${raw(true)}/", "bad" to "no-scheme")
            .map { (id, url) -> spec(id, url, if (id == "https") ProbeKind.HTTPS else ProbeKind.GENERATE_204, if (id == "https") null else 204) }
        // DNS probes are spliced in after the first spec, so the input-order check spans mixed
        // kinds.
        val specs = s.take(1) + listOf("ok", "zero", "nx", "slow").map { spec("dns_$it", "$it.test", ProbeKind.DNS) } + s.drop(1)
        // The 10 s read timeout exceeds the 3 s hard limit, so the silent server is cut off by the
        // hard limit. That result carries latency 3000 and the detail hard timeout.
        val config = ProbeConfig(hardLimitMs = 3_000, connectTimeoutMs = 500, readTimeoutMs = 10_000)
        val results = ProbeEngine(transport(Certs.trusting), config).run(specs)
        assertEquals(specs, results.map { it.spec })
        assertEquals(
            listOf(TIMEOUT, REACHABLE, DNS_BLOCKED, DNS_BLOCKED, TIMEOUT, REACHABLE, REACHABLE, UNEXPECTED_RESPONSE,
                DNS_BLOCKED, CONNECT_REFUSED, TLS_RESET, ERROR),
            results.map { it.outcome },
        )
        val byId = results.associateBy { it.spec.id }
        assertEquals(ProbeResult(specs[0], TIMEOUT, latencyMs = 3_000, detail = "hard timeout"), byId["silent"])
        assertEquals(listOf("192.0.2.1", "0.0.0.0", "dns timeout"), listOf("dns_ok", "dns_zero", "dns_slow").map { byId[it]!!.detail })
        assertEquals(listOf(200, 204, 200), listOf("https", "g204", "stub").map { byId[it]!!.httpStatus })
        assertEquals("1.3", byId["https"]!!.tlsVersion)
        assertTrue(byId["bad"]!!.detail!!.startsWith("dns: MalformedURLException"))
    }

    @Test fun `untrusted certificate is classified by its issuer`() = runBlocking {
        val specs = listOf("site", "other").map { spec(it, "https://127.0.0.1:${https(it)}/") }
        // transport(null) leaves JVM default trust in place, so the test root is known only
        // through the roots passed in. The extra probe with no roots at all reports an unknown
        // issuer.
        val results = ProbeEngine(transport(null)).run(specs) + transport(null, roots = emptySet()).probe(specs[0], ProbeConfig())
        assertEquals(
            listOf(TLS_UNTRUSTED to "Test Root CA", UNEXPECTED_RESPONSE to "cert for other name", ERROR to "unknown issuer: Test Root CA"),
            results.map { it.outcome to it.detail },
        )
        assertEquals("1.3", results[0].tlsVersion)
    }

    @Test fun `phase timings split the probe time`() = runBlocking {
        var now = 0L
        // Each read returns the current value and then adds 7. The results match reads at 0, 7,
        // 14, 21 and 28: three 7 ms phases and a 28 ms total.
        val result = transport(null, { now.also { now += 7 } })
            .probe(spec("g204", "http://127.0.0.1:${http()}/generate_204", ProbeKind.GENERATE_204), ProbeConfig())
        assertEquals(ProbeTiming(7, 7, 7), result.timing)
        assertEquals(28, result.latencyMs)
    }

    @Test fun `fallback transport runs only when every primary result is an error`() = runBlocking {
        fun fixed(outcome: (ProbeSpec) -> ProbeOutcome) = object : ProbeTransport {
            override suspend fun probe(spec: ProbeSpec, config: ProbeConfig) = ProbeResult(spec, outcome(spec))
        }
        val specs = listOf(spec("a", "a.test", ProbeKind.DNS), spec("b", "b.test", ProbeKind.DNS))
        val fallback = fixed { REACHABLE }
        // With only ERROR from the primary, both specs are rerun on the fallback.
        assertEquals(listOf(REACHABLE, REACHABLE), ProbeEngine(fixed { ERROR }, fallbackTransport = fallback).run(specs).map { it.outcome })
        val mixed = fixed { if (it.id == "a") ERROR else TIMEOUT }
        // One TIMEOUT is enough to keep the primary results, including the ERROR.
        assertEquals(listOf(ERROR, TIMEOUT), ProbeEngine(mixed, fallbackTransport = fallback).run(specs).map { it.outcome })
        // Empty input yields empty output, whatever the fallback.
        assertEquals(emptyList(), ProbeEngine(fixed { ERROR }, fallbackTransport = fallback).run(emptyList()))
    }

    @Test fun `exception classifier covers timeouts and failures after connect`() {
        val c = ProbeExceptionClassifier
        // A socket timeout in the response phase is TIMEOUT. A socket error while connecting
        // counts as refused, and a plain IOException in the response phase is UNEXPECTED_RESPONSE.
        assertEquals(TIMEOUT, c.classify(SocketTimeoutException(), ProbePhase.RESPONSE, true))
        assertEquals(CONNECT_REFUSED, c.classify(SocketException("reset"), ProbePhase.CONNECT, secure = false))
        assertEquals(UNEXPECTED_RESPONSE, c.classify(IOException("bad header"), ProbePhase.RESPONSE, secure = true))
    }
}
