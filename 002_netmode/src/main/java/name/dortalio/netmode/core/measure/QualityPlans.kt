/*
 * Builds up to six quality targets from a plan's latency entries, keeping the first entry for each
 * host and port pair.
 */
package name.dortalio.netmode.core.measure

object QualityPlans {
    const val MAX_SECONDS = 30 * 60
    const val MAX_LOAD_BYTES = 12_000_000L

    fun targets(plan: SpeedPlan) = plan.latency
        .distinctBy { it.host to it.port }
        .take(6)
        .map { QualityTarget(it.title, it.host, it.port) }
}
