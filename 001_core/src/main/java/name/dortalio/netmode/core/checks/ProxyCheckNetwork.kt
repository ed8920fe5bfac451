/*
 * Socket and name-resolution hooks that ProxyCheckTransport uses for its network access.
 */
package name.dortalio.netmode.core.checks

import java.net.InetAddress
import java.net.Socket

interface ProxyCheckNetwork {
    fun socket(): Socket
    fun resolve(host: String): List<InetAddress>
}
