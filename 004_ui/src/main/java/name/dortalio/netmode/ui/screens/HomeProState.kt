package name.dortalio.netmode.ui.screens

import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.ui.components.CategoryRow
import name.dortalio.netmode.ui.components.FailureChip
import name.dortalio.netmode.ui.components.TierRow

/**
 * Данные экрана PRO.
 * Состояние Pro-режима главного экрана: шкала, отказы, категории и подключение показаны сразу.
 */
data class HomeProState(
    val mode: NetworkMode,
    val profile: RegionProfile,
    val language: String,
    val checking: Boolean,
    /** Строка статуса проверки. */
    val checkLine: String?,
    val tiersTitle: String,
    val tiers: List<TierRow>,
    val failureTitle: String,
    val failures: List<FailureChip>,
    val categoriesTitle: String,
    val categories: List<CategoryRow>,
    val connectionTitle: String,
    val connection: List<Pair<String, String>>,
    val actions: List<String>,
)
