/*
 * Pairs a load-active flag with a byte count, defaulting to off and zero.
 */
package name.dortalio.netmode.core.measure

internal data class QualityLoad(
    val active: Boolean = false,
    val bytes: Long = 0,
)
