/*
 * Supplies sockets that bypass any JVM default proxy and resolves a hostname to all of its
 * addresses.
 */
package name.dortalio.netmode.core.checks

import java.net.InetAddress
import java.net.Proxy
import java.net.Socket

internal object SystemProxyCheckNetwork : ProxyCheckNetwork {
    override fun socket(): Socket = Socket(Proxy.NO_PROXY)
    override fun resolve(host: String): List<InetAddress> = InetAddress.getAllByName(host).toList()
}
