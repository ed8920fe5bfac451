package name.dortalio.netmode.core.classify

import name.dortalio.netmode.core.model.ProbeOutcome

/**
 * One tier whose probes didn't (all) pass, plus what flavour of failure it was.
 */
data class TierFailure(
    val tierId: String,
    val title: String,
    val passed: Int,
    val total: Int,
    val passes: Boolean,
    val failures: Map<ProbeOutcome, Int>,
    val untrusted: Int,
) {
    /** How many probes did NOT pass. */
    val failed: Int get() = total - passed

    /** The most common reason among the failed probes (null when there are none). */
    val dominant: ProbeOutcome? get() = failures.maxByOrNull { it.value }?.key

    /** True when every failed probe failed for the same reason. */
    val uniform: Boolean get() = failures.size == 1
}
