package name.dortalio.netmode.core.checks

/**
 * Pairs a DNS risk and its reason with any unexpected resolvers seen.
 */
data class DnsAssessment(
    val risk: DnsRisk,
    val reason: DnsReason,
    val unexpected: List<SeenResolver> = emptyList(),
)
