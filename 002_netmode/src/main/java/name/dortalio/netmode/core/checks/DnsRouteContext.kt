/*
 * Network facts for a DNS check. physicalKey falls back to networkKey when not given.
 */
package name.dortalio.netmode.core.checks

data class DnsRouteContext(
    val networkKey: String,
    val vpn: Boolean?,
    val vpnDns: List<String> = emptyList(),
    val physicalDns: List<String> = emptyList(),
    val baseline: List<SeenResolver> = emptyList(),
    val physicalKey: String = networkKey,
)
