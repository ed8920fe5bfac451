/*
 * Opens a tunnel to host:port over a socket already connected to a proxy, using HTTP CONNECT or a
 * SOCKS5 handshake as the proxy type selects. Both paths write requests and read replies one byte
 * at a time, so when connect returns the stream is positioned at the first byte from the target. A
 * rejected login raises CheckException with AUTH, other protocol errors raise it with PROXY, and
 * an early end of stream raises EOFException.
 */
package name.dortalio.netmode.core.checks

import java.io.EOFException
import java.io.InputStream
import java.net.Socket
import java.util.Base64

internal object ProxyTunnel {
    fun connect(socket: Socket, host: String, port: Int, proxy: ProxyConfig) {
        when (proxy.type) {
            ProxyType.HTTP -> http(socket, host, port, proxy)
            ProxyType.SOCKS5 -> socks(socket, host, port, proxy)
        }
    }

    private fun http(socket: Socket, host: String, port: Int, proxy: ProxyConfig) {
        val auth = if (proxy.authenticated) {
            "Proxy-Authorization: Basic ${Base64.getEncoder().encodeToString("${proxy.username}:${proxy.password}".toByteArray())}\r\n"
        } else {
            ""
        }
        socket.getOutputStream().write("CONNECT $host:$port HTTP/1.1\r\nHost: $host:$port\r\n$auth\r\n".toByteArray(Charsets.US_ASCII))
        when (httpStatus(socket.getInputStream())) {
            200 -> Unit
            407 -> throw CheckException(ProxyCheckFailure.AUTH)
            else -> throw CheckException(ProxyCheckFailure.PROXY)
        }
    }

    private fun socks(socket: Socket, host: String, port: Int, proxy: ProxyConfig) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        val method = if (proxy.authenticated) 0x02 else 0x00
        output.write(byteArrayOf(5, 1, method.toByte()))
        // The reply must echo version 5 and the offered method, so a no-acceptable-method answer
        // also ends here as AUTH.
        if (octet(input) != 5 || octet(input) != method) throw CheckException(ProxyCheckFailure.AUTH)
        if (proxy.authenticated) {
            val username = proxy.username.toByteArray()
            val password = proxy.password.toByteArray()
            output.write(byteArrayOf(1, username.size.toByte()) + username + byteArrayOf(password.size.toByte()) + password)
            // The username/password subnegotiation reply is version 1, and status 0 means success.
            if (octet(input) != 1 || octet(input) != 0) throw CheckException(ProxyCheckFailure.AUTH)
        }
        val domain = host.toByteArray(Charsets.US_ASCII)
        // A CONNECT command with address type 3 sends a length-prefixed domain and then the port
        // big-endian, so port 443 goes out as bytes 1 and 187.
        output.write(byteArrayOf(5, 1, 0, 3, domain.size.toByte()) + domain + byteArrayOf((port shr 8).toByte(), port.toByte()))
        if (octet(input) != 5 || octet(input) != 0 || octet(input) != 0) throw CheckException(ProxyCheckFailure.PROXY)
        val addressLength = when (octet(input)) {
            1 -> 4
            3 -> octet(input)
            4 -> 16
            else -> throw CheckException(ProxyCheckFailure.PROXY)
        }
        // Skips the bound address and its two port bytes so no part of the reply is left unread
        // for the caller.
        repeat(addressLength + 2) { octet(input) }
    }

    fun httpStatus(input: InputStream): Int {
        // Caps the total bytes read from the proxy response so a malformed proxy cannot stream without limit.
        var bytes = 0
        fun line(): String = buildString {
            while (true) {
                // The counter is shared by every line of the response, so the cap covers status
                // and headers together.
                if (++bytes > 16_384) throw CheckException(ProxyCheckFailure.PROXY)
                val value = octet(input)
                if (value == '\n'.code) return toString().removeSuffix("\r")
                append(value.toChar())
            }
        }
        val status = Regex("""HTTP/1\.[01] ([1-5][0-9]{2})(?: .*)?""")
            .matchEntire(line())
            .let { it ?: throw CheckException(ProxyCheckFailure.PROXY) }
            .groupValues[1]
            .toInt()
        // Drains header lines up to the blank line that ends the response headers.
        while (line().isNotEmpty()) Unit
        return status
    }

    private fun octet(input: InputStream): Int = input.read().also { if (it < 0) throw EOFException() }
}
