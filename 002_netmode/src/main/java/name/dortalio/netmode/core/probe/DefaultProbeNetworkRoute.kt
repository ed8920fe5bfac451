/*
 * Implements ProbeNetworkRoute on the plain JVM networking stack, with InetAddress name lookup and
 * HTTP and TLS connections. Every connection passes Proxy.NO_PROXY, so any configured proxy is
 * bypassed.
 */
package name.dortalio.netmode.core.probe

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

internal object DefaultProbeNetworkRoute : ProbeNetworkRoute {

    override fun resolve(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    override fun open(url: URL): HttpURLConnection =
        url.openConnection(Proxy.NO_PROXY) as HttpURLConnection

    override fun tlsSocket(context: SSLContext, host: String, port: Int, timeoutMs: Int): SSLSocket {
        val tcp = Socket(Proxy.NO_PROXY)
        return try {
            tcp.connect(InetSocketAddress(host, port), timeoutMs)
            // Layers TLS over the connected socket with autoClose true, so closing the SSL socket
            // also closes tcp.
            context.socketFactory.createSocket(tcp, host, port, true) as SSLSocket
        } catch (error: Throwable) {
            // Closes the plain socket on any failure, because no SSL socket owns it yet.
            tcp.close()
            throw error
        }
    }
}
