package name.dortalio.netmode.ui.screens

import name.dortalio.netmode.ui.components.TierRow

/** A tier row together with its probe lines. */
data class TierDetail(val row: TierRow, val probes: List<ProbeLine>)
