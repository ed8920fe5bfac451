/*
 * Holds text and lists for a diagnostics screen, with each section's title string kept beside its
 * items.
 */
package name.dortalio.netmode.ui.screens

import name.dortalio.netmode.ui.components.FailureChip

/**
 * tech and speedInfo are lists of string pairs, and actions is a list of plain strings.
 */
data class DiagnosticsProState(
    val summary: String,
    val tiersTitle: String,
    val tiers: List<TierDetail>,
    val failureTitle: String,
    val failures: List<FailureChip>,
    val techTitle: String,
    val tech: List<Pair<String, String>>,
    val speedTitle: String,
    val speed: List<SpeedResult>,
    val speedInfo: List<Pair<String, String>>,
    val speedButton: String,
    val actions: List<String>,
)
