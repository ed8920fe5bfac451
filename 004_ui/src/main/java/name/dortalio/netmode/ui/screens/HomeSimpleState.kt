package name.dortalio.netmode.ui.screens

import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.ui.components.CategoryRow

/** Данные экрана Simple. */
data class HomeSimpleState(
    val mode: NetworkMode,
    val profile: RegionProfile,
    val language: String,
    val checking: Boolean,
    val checkLine: String?,
    val checkLineShort: String?,
    val sectionTitle: String,
    val categories: List<CategoryRow>,
    val downSummary: String?,
)
