/*
 * Holds one serializable measurement run with its plan, timing, quality points, load bytes and
 * stop state.
 */
package name.dortalio.netmode.core.measure

import kotlinx.serialization.Serializable

@Serializable
data class QualityRun(
    val startedAt: Long,
    val planId: String,
    val durationSeconds: Int,
    val points: List<QualityPoint> = emptyList(),
    val loadBytes: Long = 0L,
    val running: Boolean = false,
    val stopReason: String? = null,
) {
    /**
     * Recomputed from points on each read; with no backing field, it is not written when
     * serialized.
     */
    val stats: QualitySummary get() = QualityStatistics.summarize(points)
}
