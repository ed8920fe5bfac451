/*
 * Serializable sample for one target at an elapsed offset, with nullable timings and an under-load
 * flag.
 */
package name.dortalio.netmode.core.measure

import kotlinx.serialization.Serializable

@Serializable
data class QualityPoint(
    val target: QualityTarget,
    val elapsedMs: Long,
    val latencyMs: Long?,
    val dnsMs: Long? = null,
    val underLoad: Boolean = false,
)
