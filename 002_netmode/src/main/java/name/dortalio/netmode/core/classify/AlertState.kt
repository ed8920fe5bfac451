/*
 * Keeps a baseline network mode and a shownFrom mode; both default to null.
 */
package name.dortalio.netmode.core.classify

import name.dortalio.netmode.core.model.NetworkMode

data class AlertState(
    val baseline: NetworkMode? = null,
    val shownFrom: NetworkMode? = null
)
