/*
 * Grades a DNS check result into a risk level and a reason, trying rules in a fixed order and
 * returning at the first match. The leak rules look only at resolvers outside the VPN's DNS
 * servers and the exit's network.
 */
package name.dortalio.netmode.core.checks

object DnsLeakAnalysis {
    fun address(value: String): String =
        value.trim().lowercase().substringBefore('%').removePrefix("::ffff:")

    fun asn(value: String?): String? = value?.let {
        // Yields the digits of a whole-word AS token, so "AS 64500 Org" gives "64500".
        Regex("""(?:^|\s)AS\s*(\d+)(?:\s|$)""", RegexOption.IGNORE_CASE)
            .find(it)?.groupValues?.get(1)
    }

    fun sameNetwork(first: SeenResolver, second: SeenResolver): Boolean =
        address(first.ip) == address(second.ip) ||
            asn(first.org)?.let { it == asn(second.org) } == true

    fun assess(result: DnsCheckResult): DnsAssessment {
        val resolvers = result.resolvers
        if (resolvers.isEmpty()) {
            return DnsAssessment(DnsRisk.UNKNOWN, DnsReason.NO_RESOLVERS)
        }
        if (result.context.vpn == false) {
            return DnsAssessment(DnsRisk.NO_VPN, DnsReason.VPN_OFF)
        }
        if (result.context.vpn == null) {
            return DnsAssessment(DnsRisk.UNKNOWN, DnsReason.VPN_UNKNOWN)
        }

        val vpnDns = result.context.vpnDns.map(::address).toSet()
        // Addresses that also serve as VPN DNS are excluded from the physical set.
        val physical = result.context.physicalDns.map(::address).toSet() - vpnDns
        resolvers.filter { address(it.ip) in physical }.takeIf { it.isNotEmpty() }?.let {
            return DnsAssessment(DnsRisk.POSSIBLE_LEAK, DnsReason.PHYSICAL_DNS, it)
        }

        val exit = result.exit
        val outside = resolvers.filter {
            address(it.ip) !in vpnDns && (exit == null || !sameNetwork(it, exit))
        }
        outside.filter { candidate -> result.context.baseline.any { sameNetwork(candidate, it) } }
            .takeIf { it.isNotEmpty() }
            ?.let { return DnsAssessment(DnsRisk.POSSIBLE_LEAK, DnsReason.BASELINE_DNS, it) }

        // Without an exit resolver, the network and country rules can't run.
        if (exit == null) return DnsAssessment(DnsRisk.UNKNOWN, DnsReason.INCOMPLETE)
        outside.filter { candidate ->
            asn(candidate.org) != null && asn(exit.org) != null && asn(candidate.org) != asn(exit.org)
        }.takeIf { it.isNotEmpty() }?.let {
            return DnsAssessment(DnsRisk.POSSIBLE_LEAK, DnsReason.OTHER_NETWORK, it)
        }
        outside.filter { candidate ->
            val country = candidate.country
            val exitCountry = exit.country
            country != null && exitCountry != null && !country.equals(exitCountry, true)
        }.takeIf { it.isNotEmpty() }?.let {
            return DnsAssessment(DnsRisk.POSSIBLE_LEAK, DnsReason.OTHER_COUNTRY, it)
        }
        // NO_SIGN needs no outside resolvers and at least two observations that returned
        // resolvers.
        if (outside.isEmpty() && result.observations.count { it.resolvers.isNotEmpty() } >= 2) {
            return DnsAssessment(DnsRisk.NO_SIGN, DnsReason.MATCH)
        }
        return DnsAssessment(DnsRisk.UNKNOWN, DnsReason.INCOMPLETE)
    }
}
