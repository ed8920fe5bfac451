/*
 * Holds one check run's results as an immutable value, with start time, duration, bytes used and
 * transport required and every other field defaulting to null, empty or false, so a report can
 * carry only the results that were filled in.
 */
package name.dortalio.netmode.core.checks

import name.dortalio.netmode.core.model.TransportState

data class TechReport(
    val startedAt: Long,
    val durationMs: Long,
    val bytesUsed: Long,
    val transport: TransportState,
    val underlying: TransportState? = null,
    val vpnPackage: String? = null,
    val anyVpn: Boolean = false,
    val foreignIp: ExternalIp? = null,
    val russianIp: String? = null,
    val localIpv6: List<String> = emptyList(),
    val externalIpv6: String? = null,
    val ipv4Path: IpFamilyPath? = null,
    val ipv6Path: IpFamilyPath? = null,
    val networkDns: List<String> = emptyList(),
    val privateDns: String? = null,
    val dnsLeak: DnsLeakResult? = null,
    val dnsCheck: DnsCheckResult? = null,
    val akamaiResolver: String? = null,
    val captiveStatus: Int? = null,
    val validated: Boolean? = null,
    val captiveFlag: Boolean? = null,
    val interfaceMtu: Int? = null,
    val pathMtu: Int? = null,
    val errors: Map<String, String> = emptyMap(),
) {
    /**
     * Computed on each read from transport alone, ignoring anyVpn and underlying, so a report with
     * any transport other than VPN gives false even when anyVpn is true.
     */
    val vpn: Boolean get() = transport == TransportState.VPN
}
