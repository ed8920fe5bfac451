/*
 * Summarizes latency samples into counts, min/avg/max, jitter and population standard deviation,
 * where a null sample counts as sent but not received; combined reuses latency for the totals,
 * then recomputes jitter and deviation from each host's own samples.
 */
package name.dortalio.netmode.core.measure

import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.math.sqrt

object SpeedStats {

    fun latency(samples: List<Long?>): LatencySummary? {
        if (samples.isEmpty()) return null
        val ok = samples.filterNotNull()
        // All samples failed, so keep the sent count and zero everything else.
        if (ok.isEmpty()) return LatencySummary(samples.size, 0, 0, 0, 0, 0, 0)

        val avg = ok.average()
        val variance = ok.sumOf { (it - avg) * (it - avg) } / ok.size
        // Jitter is the mean gap between consecutive samples: 10, 14, 11 gives (4+3)/2 = 3.5,
        // which rounds to 4.
        val jitter = if (ok.size < 2) 0.0 else ok.zipWithNext { a, b -> abs(b - a).toDouble() }.average()

        return LatencySummary(
            sent = samples.size,
            received = ok.size,
            minMs = ok.min(),
            avgMs = avg.roundToLong(),
            maxMs = ok.max(),
            jitterMs = jitter.roundToLong(),
            stdDevMs = sqrt(variance).roundToLong(),
        )
    }

    // Jitter and deviation are computed within each host so differences between hosts don't inflate them.
    fun combined(perHost: List<List<Long?>>): LatencySummary? {
        val all = latency(perHost.flatten()) ?: return null
        val hosts = perHost.map { it.filterNotNull() }.filter { it.isNotEmpty() }
        if (hosts.isEmpty()) return all

        val deltas = hosts.flatMap { host -> host.zipWithNext { a, b -> abs(b - a).toDouble() } }
        // Sums squared deviations from each host's own mean, then divides by all received samples
        // below.
        val variance = hosts.sumOf { host ->
            val avg = host.average()
            host.sumOf { (it - avg) * (it - avg) }
        }

        return all.copy(
            jitterMs = if (deltas.isEmpty()) 0 else deltas.average().roundToLong(),
            stdDevMs = sqrt(variance / all.received).roundToLong(),
        )
    }
}
