/*
 * Holds one finished speed run's latency, download and upload results; planId defaults to the
 * SEGMENTS plan's id.
 */
package name.dortalio.netmode.core.measure

data class SpeedResult(
    val startedAt: Long,
    val durationMs: Long,
    val hosts: List<HostLatency>,
    val latency: LatencySummary?,
    val downloads: List<TransferResult>,
    val upload: TransferResult?,
    val bytesUsed: Long,
    val planId: String = SpeedPlan.SEGMENTS.id,
)
