/*
 * Describes a labelled host and port to measure; the port defaults to 443 and the segment is
 * optional.
 */
package name.dortalio.netmode.core.measure

data class LatencyTarget(
    val title: String,
    val host: String,
    val port: Int = 443,
    val segment: SpeedSegment? = null,
)
