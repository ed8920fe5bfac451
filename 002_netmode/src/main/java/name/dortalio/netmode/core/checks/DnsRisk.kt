/*
 * Overall outcome of a DNS check, which selects the report's headline.
 */
package name.dortalio.netmode.core.checks

enum class DnsRisk { POSSIBLE_LEAK, NO_SIGN, NO_VPN, UNKNOWN }
