/*
 * Holds the speed and tech-check tests plus the fixtures the desktop UI tests share. window()
 * shows MainWindow offscreen, shows() waits for text, localRepository() builds a repository whose
 * checks reach a LocalWeb, and trusting() with LOCAL_TLS lets HTTPS reach it. LocalWeb listens on
 * loopback with two ports. The plain port also serves proxy requests and tunnels CONNECT into TLS,
 * and the other port serves TLS directly. Each connection carries one request and is closed after
 * the reply.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package name.dortalio.netmode.desktop

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import name.dortalio.netmode.core.measure.SpeedPlan
import name.dortalio.netmode.core.measure.UploadTarget
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.probe.JvmProbePlatform
import name.dortalio.netmode.core.probe.ProbeNetworkRoute
import name.dortalio.netmode.core.probe.UrlConnectionProbeTransport
import name.dortalio.netmode.core.region.RegionProfileParser
import name.dortalio.netmode.ui.components.Tab
import name.dortalio.netmode.ui.mode.DiagnosticsStates

/** The speed test and the tech checks as the window starts them, against servers on 127.0.0.1. */
class SpeedTechTest {
    @Test fun speedTestShowsItsResultOnScreenAndInTheReport() = LocalWeb { _, path ->
        if (path == "/d") 200 to ByteArray(400_000) else 200 to "ok".toByteArray()
    }.use { web ->
        val closed = ServerSocket(0).use { it.localPort }
        // closed is read from a server socket that is opened and closed at once, so nothing
        // listens on it and connections to it are refused.
        val https = "https://127.0.0.1:${web.tlsPort}"
        // The region's plan: one host that answers and one that refuses, a download that fails.
        val profile = siteProfile(""", "speedPlan": {"id": "local", "samplesPerHost": 2,
            "latency": [{"title": "Here", "host": "127.0.0.1", "port": ${web.port}}, {"title": "Gone", "host": "127.0.0.1", "port": $closed}],
            "downloads": [{"title": "Local", "url": "$https/d", "bytes": 300000}, {"title": "Lost", "url": "https://127.0.0.1:$closed/d", "bytes": 1000}],
            "upload": {"title": "Up", "url": "$https/u", "bytes": 200000}}""")
        val repository = localRepository(profile, web)
        // Downloads and the upload use HTTPS to the loopback TLS port, which needs LOCAL_TLS
        // trusted.
        trusting {
            window(repository, Tab.DIAGNOSTICS) {
                onNodeWithText("Measure speed · ~1 MB").performClick()
                waitUntil(timeoutMillis = 20_000) { repository.state.value.speed != null }
                val speed = repository.state.value.speed!!
                shows(DiagnosticsStates.speedLine(DiagnosticsStates.simpleSpeed(speed)!!, "en"))
                // Here answers both of its two samples, while Gone, on the closed port, answers
                // none.
                assertEquals(listOf(2, 0), speed.hosts.map { it.summary!!.received })
                // The counted bytes stop at the plan's 300000, although the server body for /d is
                // 400000.
                assertEquals(300_000L, speed.downloads[0].throughput!!.bytes)
                assertNotNull(speed.downloads[1].error)
                assertNull(speed.downloads[1].throughput)
                assertEquals(200_000L to 200_000L, speed.upload!!.throughput!!.bytes to web.uploaded.get())
                // bytesUsed is 300000 downloaded plus 200000 uploaded, and the failed download
                // adds nothing.
                assertEquals("local" to 500_000L, speed.planId to speed.bytesUsed)
                val report = DesktopShareSnapshot(repository.state.value, profile, "en").reportEntries().toMap().getValue("report.txt")
                assertTrue("== Замер скорости ==" in report && "Local" in report && report.endsWith("Конец отчёта.\n"), report)
            }
        }
        repository.close()
    }

    @Test fun slowUploadIsMeasuredUpToItsTimeLimit() = LocalWeb { _, _ -> Thread.sleep(12_500); 200 to "ok".toByteArray() }.use { web ->
        // The server takes no body for 12.5 s, so the upload stops at its 12-second limit far short of its size.
        val plan = SpeedPlan("slow", emptyList(), 1, emptyList(), UploadTarget("Up", "http://127.0.0.1:${web.port}/u", 64_000_000L))
        val sent = DesktopSpeedTester().run(plan).upload!!.throughput!!.bytes
        assertTrue(sent in 1 until 64_000_000L, "$sent")
        // The server counted exactly the bytes the tester reports as sent.
        assertEquals(sent, web.uploaded.get())
    }

    /**
     * The replies set up one case per panel line. The JSON lookup fails with 500, so the foreign
     * address and the country come from the trace reply, with its lowercase loc shown in capitals.
     * The IPv6 host falls to 404 and shows no answer, and the connectivity check's 302 is shown as
     * its status.
     */
    @Test fun techChecksFillTheKeyValuePanel() = LocalWeb { host, path ->
        when (host + path) {
            "ipinfo.io/json" -> 500 to "down".toByteArray()
            "www.cloudflare.com/cdn-cgi/trace" -> 200 to "h=x\nip=198.51.100.7\nloc=nl\n".toByteArray()
            "ipv4-internet.yandex.net/api/v0/ip" -> 200 to "\"203.0.113.9\"".toByteArray()
            "connectivitycheck.gstatic.com/generate_204" -> 302 to ByteArray(0)
            // Not an id, so no name under bash.ws is looked up.
            "bash.ws/id" -> 200 to "<html>".toByteArray()
            else -> 404 to ByteArray(0)
        }
    }.use { web ->
        val repository = localRepository(siteProfile(), web)
        val before = ProxySelector.getDefault()
        // Every connection opened through the default proxy selector goes to LocalWeb's plain
        // port. HTTPS ones arrive as CONNECT and are served with the LOCAL_TLS certificate, which
        // names the tech-check hosts.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", web.port)))
            override fun connectFailed(uri: URI, address: SocketAddress, error: java.io.IOException) = Unit
        })
        try {
            trusting {
                window(repository, Tab.DIAGNOSTICS) {
                    onNodeWithText("Tech checks").performClick()
                    onNodeWithText("Check public addresses").performClick()
                    waitUntil(timeoutMillis = 30_000) { repository.state.value.tech != null }
                    // The panel lines are matched in Russian, whatever the window's language.
                    listOf("Зарубежный адрес: 198.51.100.7", "Страна: NL", "Российский адрес: 203.0.113.9", "Внешний IPv6: нет ответа",
                        "Портал авторизации: ответ HTTP 302", "DNS-резолверы: нет ответа").forEach { shows(it) }
                }
            }
        } finally {
            ProxySelector.setDefault(before)
        }
        // Set equality shows these six requests are the only ones made. The IPv6 host is asked
        // even though its 404 leaves its line without an answer.
        assertEquals(setOf("ipinfo.io/json", "www.cloudflare.com/cdn-cgi/trace", "ipv4-internet.yandex.net/api/v0/ip",
            "ipv6-internet.yandex.net/api/v0/ip", "connectivitycheck.gstatic.com/generate_204", "bash.ws/id"), web.asked.toSet())
        assertEquals(false, repository.state.value.techRunning)
        repository.close()
    }
}

/** The main window of [repository] on [tab], in English, on an offscreen scene; then [check]. */
internal fun window(repository: DesktopStatusRepository, tab: Tab, changeLogin: (Boolean) -> Unit = {}, check: ComposeUiTest.() -> Unit) =
    runDesktopComposeUiTest(1000, 900) {
        // The window reads status through collectAsState, so it recomposes on every repository
        // state change.
        setContent {
            val status by repository.state.collectAsState()
            MainWindow(repository, status, "en", false, true, null, changeLogin, tab)
        }
        check()
    }

/** Some node shows [text] as text or spoken description (within 10 s), or, with [present] false, none does. */
internal fun ComposeUiTest.shows(text: String, present: Boolean = true) {
    // The unmerged tree lets text inside merged nodes such as buttons be found, and substring
    // matching allows longer labels.
    val found = { onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    // Presence is waited for up to 10 s, but absence is checked immediately, so an absence check
    // must follow a step that has already settled the screen.
    if (present) waitUntil("shows \"$text\"", 10_000) { found() } else assertFalse(found(), "shows \"$text\"")
}

/** A region of two tiers: gov.test in the MIN set, far.test only in MAX. */
internal fun siteProfile(extra: String = ""): RegionProfile = RegionProfileParser.parse(
    """{"schemaVersion": 5, "id": "t", "title": "Test region", "categories": [
      {"id": "gov", "title": "Gov", "icon": "gov"}, {"id": "foreign", "title": "Foreign", "icon": "foreign"}],
    "tiers": [
      {"id": "gov", "mode": "gov_only", "probes": [{"id": "g", "title": "Gov site", "target": "http://gov.test/", "category": "gov"}]},
      {"id": "open", "mode": "open", "probes": [{"id": "f", "title": "Far site", "target": "http://far.test/", "category": "foreign", "set": "max"}]}]
    $extra}""",
)

/** A repository whose checks reach [web] for every name, with its store under [root]. */
internal fun localRepository(profile: RegionProfile, web: LocalWeb, root: Path = Files.createTempDirectory("netmode")) = DesktopStatusRepository(
    profile, DesktopStore(root),
    UrlConnectionProbeTransport(JvmProbePlatform.clock, JvmProbePlatform.trustRoots, object : ProbeNetworkRoute {
        // A documentation address, so the answer does not count as a blocked name.
        override fun resolve(host: String) = arrayOf(InetAddress.getByAddress(host, byteArrayOf(192.toByte(), 0, 2, 1)))
        // Every URL goes through the plain port as an HTTP proxy, so LocalWeb learns the probe's
        // host name from the request.
        override fun open(url: URL) = url.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", web.port))) as HttpURLConnection
        // Any probe that needs a raw TLS socket fails with an error.
        override fun tlsSocket(context: SSLContext, host: String, port: Int, timeoutMs: Int): SSLSocket = error("no TLS here")
    }),
    { DesktopNetwork(emptyList(), readable = false) },
    System::currentTimeMillis,
)

/** Runs [block] with HTTPS trusting the [LOCAL_TLS] certificate (127.0.0.1 and the tech-check hosts). */
internal fun <T> trusting(block: () -> T): T {
    val before = HttpsURLConnection.getDefaultSSLSocketFactory()
    // The default HTTPS socket factory is JVM-wide, so every HttpsURLConnection uses LOCAL_TLS
    // while block runs. The old factory is put back even when block throws.
    HttpsURLConnection.setDefaultSSLSocketFactory(LOCAL_TLS.socketFactory)
    return try { block() } finally { HttpsURLConnection.setDefaultSSLSocketFactory(before) }
}

/**
 * Built once per JVM on first use. keytool from the running JDK writes a self-signed EC key pair
 * to a temporary PKCS12 file, and that one store serves as both key material and trust anchors. So
 * a client using this context accepts a server that presents it.
 */
internal val LOCAL_TLS: SSLContext by lazy {
    val file = Files.createTempDirectory("tls").resolve("k.p12")
    // Turns the host list into ,dns:a,dns:b entries appended after the loopback IP in the subject
    // alternative name.
    val hosts = "ipinfo.io,www.cloudflare.com,ipv4-internet.yandex.net,ipv6-internet.yandex.net,bash.ws".split(",").joinToString("") { ",dns:$it" }
    ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", "$file",
        "-storetype", "PKCS12", "-storepass", "secret", "-alias", "t", "-keyalg", "EC", "-dname", "CN=t", "-ext", "san=ip:127.0.0.1$hosts",
    ).inheritIO().start().waitFor()
    val store = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(file).use { load(it, "secret".toCharArray()) } }
    SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance("SunX509").apply { init(store, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
    }
}

/**
 * Servers on 127.0.0.1 for every address the code asks: [port] takes plain HTTP and proxy requests (a CONNECT goes
 * on over TLS), [tlsPort] takes HTTPS. [reply] gives status and body per host and path; null drops the connection.
 */
internal class LocalWeb(private val reply: (host: String, path: String) -> Pair<Int, ByteArray>?) : AutoCloseable {
    /**
     * Records the host plus path of each request in arrival order; it is filled from many
     * connection threads.
     */
    val asked: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val uploaded = AtomicLong()
    private val plain = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val secure = LOCAL_TLS.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port = plain.localPort
    val tlsPort = secure.localPort

    init {
        // Each server gets one daemon accept loop, and each connection a daemon thread. close()
        // makes accept throw, which ends the loop, and any failure while serving is swallowed.
        listOf(plain, secure).forEach { server ->
            thread(isDaemon = true) {
                while (true) {
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { runCatching { socket.use(::serve) } }
                }
            }
        }
    }

    private fun serve(connection: Socket) {
        var socket = connection
        var head = head(socket.getInputStream()) ?: return
        // A CONNECT is answered 200. The same socket is then wrapped in server-side TLS, and the
        // real request head is read from inside the tunnel.
        if (head[0].startsWith("CONNECT ")) {
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
            socket = (LOCAL_TLS.socketFactory.createSocket(socket, null, socket.port, true) as SSLSocket).apply { useClientMode = false }
            head = head(socket.getInputStream()) ?: return
        }
        // The request line splits into method, target and version. The target may be a full URL
        // from a proxy client or just a path, and URI(...).path handles both.
        val (method, target) = head[0].split(" ")
        // Header names are lowercased for lookup, and each value is what follows the first colon,
        // trimmed.
        val fields = head.drop(1).associate { it.substringBefore(":").lowercase() to it.substringAfter(":").trim() }
        val host = fields["host"].orEmpty().substringBefore(":")
        asked += host + URI(target).path
        // Asked before the body is read, so a reply that takes its time holds an upload back.
        val answer = reply(host, URI(target).path)
        val input = socket.getInputStream()
        // A chunked body is read to its zero-size chunk. Each hex size line, with any extension
        // after ';' dropped, is followed by that many bytes plus CRLF, so 1f counts 31 bytes and
        // skips 33. Otherwise content-length bytes are skipped, or none without that header.
        uploaded.addAndGet(if (fields["transfer-encoding"] == "chunked") chunked(input) else (fields["content-length"]?.toLong() ?: 0L).also(input::skipNBytes))
        // A null reply ends here, and socket.use in the accept loop closes the connection without
        // a response.
        val (status, body) = answer ?: return
        socket.getOutputStream().apply {
            // Connection: close means each connection carries one request and reply. HEAD still
            // gets the full Content-Length.
            write("HTTP/1.1 $status X\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
            if (method != "HEAD") write(body)
            flush()
        }
    }

    /**
     * Reads header lines up to the blank line, and returns null when the stream ends before any
     * line.
     */
    private fun head(input: InputStream): List<String>? = generateSequence { line(input) }.takeWhile { it.isNotEmpty() }.toList().ifEmpty { null }

    /**
     * Reads one byte at a time, each byte taken as one character. Carriage returns are dropped,
     * and null means the stream ended before a newline.
     */
    private fun line(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val byte = input.read()
            if (byte < 0) return null
            if (byte == '\n'.code) return line.toString()
            if (byte != '\r'.code) line.append(byte.toChar())
        }
    }

    /** Reads a chunked body to its end; its length. */
    private fun chunked(input: InputStream): Long =
        generateSequence { line(input)!!.substringBefore(";").toLong(16).takeIf { it > 0 } }.sumOf { size -> input.skipNBytes(size + 2); size }.also { line(input) }

    override fun close() {
        // Closing the server sockets ends both accept loops, while open connections finish on
        // their own threads.
        plain.close()
        secure.close()
    }
}
