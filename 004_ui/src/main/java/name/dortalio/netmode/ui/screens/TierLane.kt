package name.dortalio.netmode.ui.screens

import name.dortalio.netmode.core.model.NetworkMode

/** One lane of the tier timeline - a mode, the bands it was active and its share. */
data class TierLane(
    val mode: NetworkMode,
    val spans: List<Pair<Float, Float>>,
    val share: Float,
)
