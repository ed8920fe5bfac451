package name.dortalio.netmode.core.classify

import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.ProbeOutcome
import name.dortalio.netmode.core.model.ProbeResult
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.Verdict

/**
 * Shared tier-failure analysis: per-tier summaries of a check, the dominant failure across
 * failing tiers, and the condensed problem kind.
 */
object FailureSummary {
    /**
     * Splits [verdict] into one summary per tier in [profile], in declaration order. Results with
     * no matching tier probe (a probe outside every tier) are ignored.
     */
    fun byTier(profile: RegionProfile, verdict: Verdict): List<TierFailure> {
        // If two results share a probe id, associateBy keeps the last one.
        val byId = verdict.results.associateBy { it.spec.id }
        // A tier whose probes all lack results gets zero endpoints and so fails.
        return profile.tiers.map { tier ->
            summarize(tier.id, tier.title, tier.minSuccessRatio, tier.probes.mapNotNull { byId[it.id] })
        }
    }

    /** Summarises one tier's [results]. A tier with no results fails; nothing answered, nothing was proved. */
    fun summarize(
        id: String,
        title: String,
        minSuccessRatio: Double,
        results: List<ProbeResult>,
    ): TierFailure {
        val endpoints = results.size
        val reached = results.count { it.outcome.isSuccess }
        // The endpoints > 0 guard avoids dividing by zero. For example, 3 of 4 reached gives 0.75,
        // which passes a 0.75 ratio but not 0.8.
        return TierFailure(
            tierId = id,
            title = title,
            passed = reached,
            total = endpoints,
            passes = endpoints > 0 && reached.toDouble() / endpoints >= minSuccessRatio,
            failures = results.filter { !it.outcome.isSuccess }.groupingBy { it.outcome }.eachCount(),
            untrusted = results.count { it.outcome == ProbeOutcome.TLS_UNTRUSTED },
        )
    }

    /**
     * The failure mode that blocked the most endpoints across every failing tier, or null when
     * nothing failed. On a tie the first one seen wins.
     */
    fun dominantFailure(tiers: List<TierFailure>): ProbeOutcome? =
        tiers.filterNot { it.passes }
            .flatMap { it.failures.entries }
            .groupBy({ it.key }, { it.value })
            .mapValues { (_, counts) -> counts.sum() }
            .maxByOrNull { it.value }
            ?.key

    /**
     * What the check found about the device right now, condensed to one [ProblemKind].
     *
     * [failed] is true when the check ended in an error rather than a verdict. Otherwise an
     * absent [mode] means the check never ran.
     */
    fun problem(mode: NetworkMode?, failed: Boolean, tiers: List<TierFailure>): ProblemKind =
        when {
            // Order matters: an error outranks any mode, and the null check must come before
            // mode's properties are read.
            failed -> ProblemKind.FAILED
            mode == null -> ProblemKind.NEVER_CHECKED
            mode.isOffline -> ProblemKind.OFFLINE
            mode == NetworkMode.CAPTIVE_PORTAL -> ProblemKind.CAPTIVE
            mode == NetworkMode.UNKNOWN || mode == NetworkMode.CHECKING -> ProblemKind.UNKNOWN
            // An empty tier list passes vacuously and yields NONE.
            tiers.all { it.passes } -> ProblemKind.NONE
            else -> ProblemKind.TIERS
        }
}
