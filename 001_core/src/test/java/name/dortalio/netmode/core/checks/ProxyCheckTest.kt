/*
 * Tests the proxy check transport against loopback servers started inside the test: a TLS origin
 * that answers only the trace path, and HTTP CONNECT or SOCKS5 proxies that tunnel to it. A fake
 * network sends every port-443 connect to the origin and records each resolved host. The proxies
 * record what clients asked them for, so the tests can assert which names were resolved locally
 * and which were handed to the proxy. A keystore made once with keytool holds the certificate that
 * the origin serves and the client trusts. Further tests cover proxy config validation and the
 * sealed format of the secret cipher.
 */
package name.dortalio.netmode.core.checks

import java.net.*
import java.nio.file.Files
import java.nio.file.Path
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.KeyGenerator
import javax.net.ssl.*
import kotlin.concurrent.thread
import kotlin.test.*

class ProxyCheckTest {
    private val loopback = InetAddress.getLoopbackAddress()
    // Proxy threads write this and the test thread reads it, hence a copy-on-write list; it holds
    // the CONNECT request line for HTTP proxies and host:port for SOCKS5.
    private val requests = CopyOnWriteArrayList<String>()
    // A host is appended only after the lookup returns, so a lookup that throws leaves no entry.
    private val lookups = CopyOnWriteArrayList<String>()

    private companion object {
        // Built once per test class and shared by the origin's key manager and the client trust
        // store; its certificate names both target hosts, so hostname checks pass for either.
        val store: KeyStore by lazy {
            val file = Files.createTempDirectory("netmode-proxy").resolve("tls.p12")
            val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
            ProcessBuilder(
                keytool, "-genkeypair", "-keystore", "$file", "-storepass", "secret", "-keyalg", "EC", "-dname", "CN=test",
                "-ext", "san=dns:www.cloudflare.com,dns:ipv4-internet.yandex.net",
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
            // The file is loaded only after waitFor, so keytool has finished writing it.
            KeyStore.getInstance("PKCS12").apply { Files.newInputStream(file).use { load(it, "secret".toCharArray()) } }
        }
        // Trusts only the generated certificate, so a factory built on the platform default
        // rejects this same origin.
        val trusting: SSLSocketFactory by lazy {
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
        }
    }

    /** HTTPS origin for both fixed targets: only the Cloudflare trace path answers 200. */
    private val origin = run {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret".toCharArray()) }
        val server = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            .serverSocketFactory.createServerSocket(0, 50, loopback)
        // Only the first request line decides the status; the other header lines are read and
        // ignored.
        listen(server) { client ->
            val status = if (head(client).first() == "GET /cdn-cgi/trace HTTP/1.1") "200 OK" else "404 Not Found"
            client.getOutputStream().write("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        }
        server
    }

    // Reads lines up to the blank line that ends the head; a closed stream returns null, which
    // also ends the sequence.
    private fun head(client: Socket) = client.getInputStream().bufferedReader().let { r -> generateSequence { r.readLine() }.takeWhile { it.isNotEmpty() }.toList() }

    // Reads a field prefixed by a one-byte unsigned length: a length of 4 followed by 4 bytes
    // gives a 4-character string.
    private fun java.io.DataInputStream.field() = String(ByteArray(readUnsignedByte()).also(::readFully))

    // Accepts until accept throws, as it does once the server socket is closed; each client runs
    // on its own daemon thread, its socket is closed after serve, and failures in serve are
    // swallowed.
    private fun listen(server: ServerSocket, serve: (Socket) -> Unit) = thread(isDaemon = true) {
        while (true) {
            val client = runCatching { server.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { client.use { runCatching { serve(it) } } }
        }
    }

    // The default lookup maps every name to loopback, so the proxy host and the target host both
    // land locally.
    private fun network(lookup: (String) -> List<InetAddress> = { listOf(loopback) }) = object : ProxyCheckNetwork {
        override fun socket(): Socket = object : Socket() {
            // The fixed HTTPS port leads to the test's origin instead.
            override fun connect(endpoint: SocketAddress, timeout: Int) {
                val address = endpoint as InetSocketAddress
                // Only port 443 is swapped, so a connect to a proxy's ephemeral port passes
                // through unchanged and only the direct check reaches the origin this way.
                super.connect(if (address.port == 443) InetSocketAddress(address.address, origin.localPort) else address, timeout)
            }
        }
        override fun resolve(host: String) = lookup(host).also { lookups += host }
    }

    /** HTTP CONNECT or SOCKS5 proxy that accepts [user]/[pass] and tunnels to the origin. */
    private fun proxy(socks: Boolean, user: String = "", pass: String = "") = ServerSocket(0, 50, loopback).also { server ->
        listen(server) { client ->
            val input = java.io.DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            if (socks) {
                // Skips the version byte; field then reads the method count and methods, and the
                // first offered method is echoed back as the choice.
                input.readByte()
                val method = input.field()[0].code.toByte()
                output.write(byteArrayOf(5, method))
                // Credentials are read only when method 2 was picked; because of the &&, the
                // password stays unread when the user already mismatches.
                if (method == 2.toByte()) {
                    input.readByte()
                    val valid = input.field() == user && input.field() == pass
                    output.write(byteArrayOf(1, if (valid) 0 else 1))
                    if (!valid) return@listen
                }
                // Skips the fixed request header, then expects the target as a length-prefixed
                // name followed by a two-byte port.
                input.readFully(ByteArray(4))
                requests += input.field() + ":" + input.readUnsignedShort()
                output.write(byteArrayOf(5, 0, 0, 3, 2, 112, 120, 0, 1))
            } else {
                // The client waits for the reply, so the reader buffers no tunnel bytes.
                val lines = head(client)
                requests += lines.first()
                // Only this exact Basic header for user:pass counts; any other form is treated as
                // missing.
                val auth = "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("$user:$pass".toByteArray())
                if (user.isNotEmpty() && auth !in lines) return@listen output.write("HTTP/1.1 407 Auth\r\n\r\n".toByteArray())
                output.write("HTTP/1.1 200 Connection established\r\nVia: test\r\n\r\n".toByteArray())
            }
            // Both proxy kinds tunnel straight to the origin port, whatever target the client
            // named; origin replies are copied back on a separate thread while this thread
            // forwards client bytes until the client closes.
            Socket(loopback, origin.localPort).use { upstream ->
                thread(isDaemon = true) { runCatching { upstream.getInputStream().copyTo(output) } }
                runCatching { client.getInputStream().copyTo(upstream.getOutputStream()) }
            }
        }
    }

    private val trace = PublicTechTargets.CLOUDFLARE_TRACE

    @Test
    fun checkReachesTargetDirectlyAndThroughProxies() {
        val transport = ProxyCheckTransport(network(), trusting)
        // The direct check resolves the target itself, so exactly one lookup of the target host is
        // expected.
        val direct = transport.check(trace)
        assertTrue(direct.available && direct.httpStatus == 200, "$direct")
        assertEquals(listOf("www.cloudflare.com"), lookups)
        val http = proxy(socks = false, "user", "p@ss:1")
        // A password holding '@' and ':' checks that credentials are encoded whole and not split.
        assertTrue(transport.check(trace, ProxyConfig(ProxyType.HTTP, "proxy.test", http.localPort, "user", "p@ss:1")).available)
        // The proxy sees the target name unresolved, and the only new local lookup is the proxy
        // host.
        assertEquals("CONNECT www.cloudflare.com:443 HTTP/1.1", requests.last())
        assertEquals("proxy.test", lookups.last())
        val socks = proxy(socks = true, "user", "secret")
        assertTrue(transport.check(trace, ProxyConfig(ProxyType.SOCKS5, "proxy.test", socks.localPort, "user", "secret")).available)
        assertEquals("www.cloudflare.com:443", requests.last())
        // A proxy without credentials accepts a config that has none.
        assertTrue(transport.check(trace, ProxyConfig(ProxyType.SOCKS5, "proxy.test", proxy(socks = true).localPort)).available)
    }

    @Test
    fun failuresNameTheirStage() {
        // The 2 s timeout sits between the 1 s banner stub and the 5 s silent stub below.
        val transport = ProxyCheckTransport(network(), trusting, timeoutMs = 2_000)
        // The user is sent only with a non-empty password, since the config rejects a user without
        // one.
        fun via(type: ProxyType, server: ServerSocket, pass: String = "") =
            transport.check(trace, ProxyConfig(type, "p", server.localPort, if (pass.isEmpty()) "" else "user", pass)).failure
        fun stub(serve: (Socket) -> Unit) = ServerSocket(0, 50, loopback).also { listen(it, serve) }
        // The same origin serves the second target and answers 404 for its path; durationMs is
        // zeroed so the comparison ignores timing.
        assertEquals(ProxyPathResult(0, 404, ProxyCheckFailure.HTTP), transport.check(PublicTechTargets.YANDEX_V4).copy(durationMs = 0))
        assertEquals(ProxyCheckFailure.AUTH, via(ProxyType.HTTP, proxy(false, "user", "right"), "wrong"))
        assertEquals(ProxyCheckFailure.AUTH, via(ProxyType.SOCKS5, proxy(true, "user", "right"), "wrong"))
        // Closing the socket frees its port, so the connect is refused.
        assertEquals(ProxyCheckFailure.CONNECT, via(ProxyType.HTTP, ServerSocket(0, 1, loopback).apply { close() }))
        // A non-HTTP banner arrives well within the timeout, so the failure lies in the proxy
        // reply and not in a timeout.
        assertEquals(ProxyCheckFailure.PROXY, via(ProxyType.HTTP, stub { it.getOutputStream().write("SSH-2.0-x\r\n".toByteArray()); Thread.sleep(1_000) }))
        assertEquals(ProxyCheckFailure.TIMEOUT, via(ProxyType.SOCKS5, stub { Thread.sleep(5_000) }))
        // The platform default trust store does not hold the generated certificate.
        assertEquals(ProxyCheckFailure.TLS, ProxyCheckTransport(network(), SSLSocketFactory.getDefault() as SSLSocketFactory).check(trace).failure)
        // An empty lookup result and a lookup that throws both count as DNS failures.
        assertEquals(ProxyCheckFailure.DNS, ProxyCheckTransport(network { emptyList() }, trusting).check(trace).failure)
        assertEquals(ProxyCheckFailure.DNS, ProxyCheckTransport(network { throw UnknownHostException(it) }, trusting).check(trace).failure)
        // A free-form URL is rejected instead of being checked.
        assertFailsWith<IllegalArgumentException> { transport.check("https://example.com/") }
    }

    @Test
    fun configRejectsUnsafeValuesAndHidesThem() {
        val ok = ProxyConfig(ProxyType.HTTP, "::1", 8080, "u", "p w")
        assertTrue(ok.authenticated)
        assertEquals("ProxyConfig([hidden])", ok.toString())
        // Each triple breaks one rule: an empty, spaced or non-ASCII host, port 0 or 65536, a user
        // without a password, ':' in the user, a line break in the password, or a 256-character
        // user.
        listOf(
            Triple("", 1, "" to ""), Triple("bad host", 1, "" to ""), Triple("прокси.рф", 1, "" to ""), Triple("h", 0, "" to ""),
            Triple("h", 65536, "" to ""), Triple("h", 1, "user" to ""), Triple("h", 1, "a:b" to "p"), Triple("h", 1, "u" to "p\n"),
            Triple("h", 1, "u".repeat(256) to "p"),
        ).forEach { (host, port, auth) ->
            assertFailsWith<IllegalArgumentException>("$host $port $auth") { ProxyConfig(ProxyType.HTTP, host, port, auth.first, auth.second) }
        }
    }

    @Test
    fun secretCipherRoundTripsAndRejectsTampering() {
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val plain = "user:p@ss".toByteArray()
        val sealed = ProxySecretCipher.encrypt(plain, key)
        // For 9 input bytes the sealed form is 38 bytes, which is a fixed overhead of 29 bytes
        // plus the input length.
        assertEquals(1 + 12 + plain.size + 16, sealed.size)
        assertContentEquals(plain, ProxySecretCipher.decrypt(sealed, key))
        // Sealing the same input twice gives different bytes.
        assertTrue(!sealed.contentEquals(ProxySecretCipher.encrypt(plain, key)))
        assertContentEquals(ByteArray(0), ProxySecretCipher.decrypt(ProxySecretCipher.encrypt(ByteArray(0), key), key))
        // Index 20 lies past the first 13 fixed bytes, inside the part carrying the input; the
        // change fails as a security exception and does not return altered data.
        assertFailsWith<GeneralSecurityException> { ProxySecretCipher.decrypt(sealed.copyOf().also { it[20] = (it[20] + 1).toByte() }, key) }
        assertFailsWith<GeneralSecurityException> { ProxySecretCipher.decrypt(sealed, KeyGenerator.getInstance("AES").generateKey()) }
        // A changed first byte fails as an argument error, separate from authentication failures.
        assertFailsWith<IllegalArgumentException> { ProxySecretCipher.decrypt(sealed.copyOf().also { it[0] = 2 }, key) }
        // 28 bytes is one short of the 29 that sealing empty input produces, so the input is
        // rejected as an argument error.
        assertFailsWith<IllegalArgumentException> { ProxySecretCipher.decrypt(ByteArray(28) { 1 }, key) }
    }
}
