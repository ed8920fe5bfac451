/*
 * Reasons paired with a risk level when a DNS result is assessed.
 */
package name.dortalio.netmode.core.checks

enum class DnsReason {
    PHYSICAL_DNS,
    BASELINE_DNS,
    OTHER_NETWORK,
    OTHER_COUNTRY,
    MATCH,
    VPN_OFF,
    VPN_UNKNOWN,
    NO_RESOLVERS,
    INCOMPLETE,
}
