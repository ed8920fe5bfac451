/*
 * Holds one DNS check's observations and derives resolvers and an assessment, recomputed on each
 * access.
 */
package name.dortalio.netmode.core.checks

data class DnsCheckResult(
    val checkedAt: Long,
    val context: DnsRouteContext,
    val exit: SeenResolver?,
    val observations: List<DnsObservation>,
    val errors: Set<String> = emptySet(),
) {
    /**
     * The first resolver per DnsLeakAnalysis.address key wins, in observation order.
     */
    val resolvers: List<SeenResolver>
        get() = observations
            .flatMap { it.resolvers }
            .distinctBy { DnsLeakAnalysis.address(it.ip) }

    val assessment: DnsAssessment
        get() = DnsLeakAnalysis.assess(this)
}
