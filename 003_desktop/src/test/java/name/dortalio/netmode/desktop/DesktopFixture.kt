package name.dortalio.netmode.desktop

import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.test.fail
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.probe.JvmProbePlatform
import name.dortalio.netmode.core.probe.ProbeNetworkRoute
import name.dortalio.netmode.core.probe.UrlConnectionProbeTransport
import name.dortalio.netmode.core.region.RegionProfileParser

/** An HTTP server on 127.0.0.1 ("/" 200, "/generate_204" 204) that counts requests; [dead] is a closed port. */
class LocalSite(private val delayMs: Long = 0) : AutoCloseable {
    val hits = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") {
            hits.incrementAndGet(); Thread.sleep(delayMs)
            it.sendResponseHeaders(if (it.requestURI.path == "/generate_204") 204 else 200, -1); it.close()
        }
        start()
    }
    val port: Int get() = server.address.port
    val dead: Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    override fun close() = server.stop(0)
}

/**
 * Test profile "desk": gov (1 site) and whitelist (12 sites in "local") answer on [ok], national and open
 * point at the closed port [dead], so the verdict is WHITELIST. Every target is 127.0.0.1.
 */
fun profileJson(ok: Int, dead: Int): String {
    fun probe(id: String, port: Int, category: String) =
        """{"id": "$id", "title": "Site $id", "target": "http://127.0.0.1:$port/", "category": "$category"}"""
    val wl = (1..12).joinToString { probe("w$it", ok, "local") }
    return """{"schemaVersion": 5, "id": "desk", "title": "Testland",
      "captiveProbe": {"id": "captive", "kind": "generate_204", "target": "http://127.0.0.1:$ok/generate_204", "expectStatus": 204},
      "categories": [{"id": "gov", "title": "Government", "icon": "gov"}, {"id": "local", "title": "Local sites", "icon": "local"},
        {"id": "foreign", "title": "Foreign sites", "icon": "foreign"}],
      "tiers": [{"id": "gov", "mode": "gov_only", "probes": [${probe("g", ok, "gov")}]},
        {"id": "wl", "mode": "whitelist", "probes": [$wl]},
        {"id": "nat", "mode": "national", "probes": [${probe("n", dead, "local")}]},
        {"id": "open", "mode": "open", "probes": [${probe("f", dead, "foreign")}]}]}"""
}

fun profile(site: LocalSite): RegionProfile = RegionProfileParser.parse(profileJson(site.port, site.dead))

/** Names resolve to a documentation address (no lookup leaves the host); connections go to the URL's own 127.0.0.1. */
private object LoopbackRoute : ProbeNetworkRoute {
    override fun resolve(host: String): Array<InetAddress> = arrayOf(InetAddress.getByAddress(host, byteArrayOf(192.toByte(), 0, 2, 1)))
    override fun open(url: URL) = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
    override fun tlsSocket(context: SSLContext, host: String, port: Int, timeoutMs: Int): SSLSocket = error("the test profile has no https target")
}

/** A wired Ethernet link; [address] changes its network signature. */
fun lan(address: String = "192.0.2.2") = DesktopNetwork(
    listOf(DesktopAdapter("eth0", "eth0", up = true, loopback = false, addresses = listOf(address))), selectedAddress = address, osName = "Linux",
)

fun repository(root: Path, profile: RegionProfile, network: () -> DesktopNetwork = { lan() }, clock: () -> Long = System::currentTimeMillis) =
    DesktopStatusRepository(profile, DesktopStore(root), UrlConnectionProbeTransport(JvmProbePlatform.clock, { emptySet() }, LoopbackRoute), network, clock)

/** Polls [value] until it is non-null or [timeoutMs] passes. */
fun <T : Any> await(what: String, timeoutMs: Long = 20_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) { value()?.let { return it }; Thread.sleep(50) }
    fail("timed out waiting for $what")
}
