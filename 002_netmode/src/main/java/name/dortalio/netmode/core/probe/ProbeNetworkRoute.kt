package name.dortalio.netmode.core.probe

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * How a probe reaches the network: name resolution, HTTP connections and raw TLS sockets. The
 * transport hands every connection and socket it opened back through [released].
 */
interface ProbeNetworkRoute {
    fun resolve(host: String): Array<InetAddress>

    fun open(url: URL): HttpURLConnection

    fun tlsSocket(context: SSLContext, host: String, port: Int, timeoutMs: Int): SSLSocket

    fun released(connection: HttpURLConnection) {}

    fun released(socket: SSLSocket) {}
}
