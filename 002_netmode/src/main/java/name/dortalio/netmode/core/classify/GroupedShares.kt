package name.dortalio.netmode.core.classify

import name.dortalio.netmode.core.model.NetworkMode

/** Mode shares split into an access group and a connection group. */
data class GroupedShares(
    val access: List<Pair<NetworkMode, Double>>,
    val connection: List<Pair<NetworkMode, Double>>,
)
