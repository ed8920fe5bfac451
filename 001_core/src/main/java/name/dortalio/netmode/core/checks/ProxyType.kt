/*
 * Proxy protocols that ProxyTunnel.connect can negotiate.
 */
package name.dortalio.netmode.core.checks

enum class ProxyType { HTTP, SOCKS5 }
