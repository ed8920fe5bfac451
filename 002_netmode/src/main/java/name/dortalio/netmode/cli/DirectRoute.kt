/*
 * Provides a network route that opens HTTP connections and TLS sockets directly with no proxy, and
 * tracks each one it hands out so close can shut them all down. Callers report finished ones
 * through the released methods so they drop out of tracking. The closed flag is read and set only
 * under the instance lock, so once close has run, open and tlsSocket refuse to create anything
 * new.
 */
package name.dortalio.netmode.cli

import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

import name.dortalio.netmode.core.probe.ProbeNetworkRoute

class DirectRoute : ProbeNetworkRoute, AutoCloseable {
    private val connections = ConcurrentHashMap.newKeySet<HttpURLConnection>()
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private var closed = false

    // Only IPv4 addresses are returned
    override fun resolve(host: String): Array<InetAddress> =
        InetAddress.getAllByName(host).filterIsInstance<Inet4Address>().toTypedArray<InetAddress>()
            .also { if (it.isEmpty()) throw UnknownHostException("No IPv4 address") }

    @Synchronized override fun open(url: URL): HttpURLConnection {
        check(!closed) { "Route closed" }
        return (url.openConnection(Proxy.NO_PROXY) as HttpURLConnection).also(connections::add)
    }

    override fun tlsSocket(context: SSLContext, host: String, port: Int, timeoutMs: Int): SSLSocket {
        // The plain socket is tracked before the blocking connect, so a close that runs meanwhile
        // can close it and abort the connect.
        val socket = synchronized(this) { check(!closed) { "Route closed" }; Socket(Proxy.NO_PROXY).also(sockets::add) }
        try {
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            // The SSL socket wraps the connected socket with autoClose true, so closing the
            // wrapper also closes the raw socket; the wrapper then takes its place in the set.
            return (context.socketFactory.createSocket(socket, host, port, true) as SSLSocket).also {
                synchronized(this) {
                    // Checking closed again covers a close that ran during connect or wrapping,
                    // which would otherwise leave a wrapper that close never saw.
                    if (closed) { it.close(); throw IllegalStateException("Route closed") }
                    sockets.remove(socket); sockets += it
                }
            }
        } catch (error: Throwable) { socket.close(); sockets.remove(socket); throw error }
    }

    override fun released(connection: HttpURLConnection) { connections.remove(connection) }
    override fun released(socket: SSLSocket) { sockets.remove(socket) }

    @Synchronized override fun close() {
        closed = true; connections.forEach(HttpURLConnection::disconnect)
        // runCatching lets the remaining sockets close even if one close throws.
        sockets.forEach { runCatching { it.close() } }; connections.clear(); sockets.clear()
    }
}
