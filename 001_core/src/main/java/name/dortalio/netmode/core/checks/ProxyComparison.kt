package name.dortalio.netmode.core.checks

/**
 * One target checked directly and through the proxy.
 */
data class ProxyComparison(val target: String, val direct: ProxyPathResult, val proxy: ProxyPathResult)
