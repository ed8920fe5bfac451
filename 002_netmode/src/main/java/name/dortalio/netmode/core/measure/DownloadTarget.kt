/*
 * Describes one download to measure: its URL, a byte count and an optional speed segment.
 */
package name.dortalio.netmode.core.measure

data class DownloadTarget(
    val title: String,
    val url: String,
    val bytes: Long,
    val segment: SpeedSegment? = null,
)
