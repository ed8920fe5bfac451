/*
 * Turns a list of latency samples into one summary: latency range, average, 95th percentile,
 * jitter, failure percentage, DNS average, extra latency under load and a 0..100 score. Jitter and
 * load effects are computed per target, so they never compare samples of different targets.
 */
package name.dortalio.netmode.core.measure

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

object QualityStatistics {
    fun summarize(points: List<QualityPoint>): QualitySummary {
        // A failed sample is one whose latency is null or negative; sorting ascending lets min,
        // max and p95 be read by index.
        val valid = points.mapNotNull { it.latencyMs }.filter { it >= 0 }.sorted()
        val targetGroups = points.groupBy { it.target }

        // Jitter: latency change between consecutive samples of one target in the same load state
        val adjacentDeltas = targetGroups.values.flatMap { group ->
            group.zipWithNext().mapNotNull { (left, right) ->
                val leftLatency = left.latencyMs
                val rightLatency = right.latencyMs
                // Skips pairs with a failed side, and pairs that straddle a change of load state.
                if (leftLatency == null || rightLatency == null || left.underLoad != right.underLoad) null else abs(rightLatency - leftLatency).toDouble()
            }
        }

        // Extra latency under load per target, only with at least two idle and two loaded samples
        val loadDeltas = targetGroups.values.mapNotNull { group ->
            val idle = group.filter { !it.underLoad }.mapNotNull { it.latencyMs }
            val loaded = group.filter { it.underLoad }.mapNotNull { it.latencyMs }
            // Clamped to zero, so loaded samples that are faster than idle ones count as no
            // increase.
            if (idle.size >= 2 && loaded.size >= 2) (loaded.average() - idle.average()).coerceAtLeast(0.0) else null
        }

        val averageLatency = if (valid.isEmpty()) null else valid.average().toLong()
        val jitter = if (adjacentDeltas.isEmpty()) null else adjacentDeltas.average().toLong()
        // For example, 10 points with 8 valid give 20.0.
        val loss = if (points.isEmpty()) null else 100.0 * (points.size - valid.size) / points.size
        val loadIncrease = if (loadDeltas.isEmpty()) null else loadDeltas.average().toLong()
        // Score 0..100, only once at least six samples exist
        val score = when {
            points.size < 6 -> null
            valid.isEmpty() -> 0
            else -> {
                val lossPenalty = (loss ?: 0.0) * 4
                val jitterPenalty = (jitter ?: 0L) * 0.7
                // Only latency above 60 ms is penalized; an average of 110 ms costs 6 points.
                val latencyPenalty = ((averageLatency ?: 0L) - 60L).coerceAtLeast(0L) * 0.12
                val loadPenalty = (loadIncrease ?: 0L) * 0.15
                (100 - (lossPenalty + jitterPenalty + latencyPenalty + loadPenalty)).roundToInt().coerceIn(0, 100)
            }
        }

        val dnsValues = points.mapNotNull { it.dnsMs }.filter { it >= 0 }
        // p95 takes index ceil(n*0.95)-1 of the sorted list; 20 samples give index 18.
        return QualitySummary(
            sent = points.size,
            received = valid.size,
            minMs = valid.firstOrNull(),
            avgMs = averageLatency,
            maxMs = valid.lastOrNull(),
            p95Ms = if (valid.isEmpty()) null else valid[(ceil(valid.size * 0.95).toInt() - 1).coerceAtLeast(0)],
            jitterMs = jitter,
            failedPercent = loss,
            dnsAvgMs = if (dnsValues.isEmpty()) null else dnsValues.average().toLong(),
            loadedIncreaseMs = loadIncrease,
            score = score
        )
    }
}
