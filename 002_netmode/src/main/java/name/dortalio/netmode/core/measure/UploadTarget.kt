/*
 * Pairs a titled upload URL with a byte count and an optional speed segment.
 */
package name.dortalio.netmode.core.measure

data class UploadTarget(
    val title: String,
    val url: String,
    val bytes: Long,
    val segment: SpeedSegment? = null,
)
