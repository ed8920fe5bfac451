/*
 * Bundles the next alert state with an optional pair of modes to show and a cancel flag.
 */
package name.dortalio.netmode.core.classify

import name.dortalio.netmode.core.model.NetworkMode

data class AlertDecision(
    val state: AlertState,
    val show: Pair<NetworkMode, NetworkMode>? = null,
    val cancel: Boolean = false
)
