/*
 * Summarises link properties such as interface, addresses, DNS, MTU, validation and bandwidth, and
 * is held as ConnectionInfo's optional link field.
 */
package name.dortalio.netmode.core.model

/**
 * Every field defaults to null or an empty list, so callers can set only the properties they have.
 */
data class LinkDetails(
    val interfaceName: String? = null,
    val addresses: List<String> = emptyList(),
    val dnsServers: List<String> = emptyList(),
    val privateDns: String? = null,
    val mtu: Int? = null,
    val validated: Boolean? = null,
    val captivePortal: Boolean? = null,
    val metered: Boolean? = null,
    val downKbps: Int? = null,
    val upKbps: Int? = null,
)
