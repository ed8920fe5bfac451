/*
 * Trims quality runs to the last hour and 21,600 points in total, newest runs first; future-dated
 * or emptied runs are dropped, and kept runs are marked not running.
 */
package name.dortalio.netmode.core.measure

import name.dortalio.netmode.core.currentTimeMillis

object QualityHistory {
    const val WINDOW_MS = 60 * 60 * 1000L
    const val MAX_POINTS = 21_600

    fun retain(runs: List<QualityRun>, now: Long = currentTimeMillis()): List<QualityRun> {
        val cutoff = now - WINDOW_MS
        var remaining = MAX_POINTS
        return runs.sortedByDescending { it.startedAt }.mapNotNull { run ->
            if (remaining == 0 || run.startedAt !in 0..now) return@mapNotNull null
            val points = run.points.filter { point ->
                point.elapsedMs >= 0 &&
                    point.elapsedMs <= now - run.startedAt &&
                    point.elapsedMs >= cutoff - run.startedAt
            }.takeLast(remaining)
            remaining -= points.size
            if (points.isEmpty()) null else run.copy(points = points, running = false)
        }
    }
}
