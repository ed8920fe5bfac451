/*
 * One latency sample with an optional DNS time; latency itself may be null.
 */
package name.dortalio.netmode.core.measure

data class QualityObservation(
    val latencyMs: Long?,
    val dnsMs: Long? = null,
)
