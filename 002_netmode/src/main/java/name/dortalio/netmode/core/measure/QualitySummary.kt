/*
 * Holds one quality measurement's results as a kotlinx-serializable value: sent and received
 * counts plus millisecond timing figures, failure percent and score.
 */
package name.dortalio.netmode.core.measure

import kotlinx.serialization.Serializable

/**
 * Every field after the two counts is nullable, so a summary can be built and serialized without
 * them.
 */
@Serializable
data class QualitySummary(
    val sent: Int,
    val received: Int,
    val minMs: Long?,
    val avgMs: Long?,
    val maxMs: Long?,
    val p95Ms: Long?,
    val jitterMs: Long?,
    val failedPercent: Double?,
    val dnsAvgMs: Long?,
    val loadedIncreaseMs: Long?,
    val score: Int?
)
