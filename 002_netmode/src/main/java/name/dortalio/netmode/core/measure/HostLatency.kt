/*
 * Pairs a latency target with its summary, which is null when no summary is available.
 */
package name.dortalio.netmode.core.measure

data class HostLatency(
    val target: LatencyTarget,
    val summary: LatencySummary?,
)
