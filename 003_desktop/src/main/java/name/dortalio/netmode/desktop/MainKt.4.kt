package name.dortalio.netmode.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import name.dortalio.netmode.core.model.ProbeSet
import name.dortalio.netmode.ui.components.FailureChip

// Small helpers for the desktop screens that toggle diagnostics rows and filters,
// change settings through the repository, apply detail-panel actions, and set the current page.

private fun toggleExpanded(expanded: MutableState<Set<Int>>, index: Int) {
    // A new set is assigned rather than mutated in place, so the state sees the change. An index
    // that is present is removed, otherwise it is added: {1, 3} with 3 gives {1}.
    expanded.value = if (index in expanded.value) expanded.value - index else expanded.value + index
}

private fun filterChip(filter: MutableState<String?>, chip: FailureChip) {
    // Picking the chip that is already active clears the filter to null. Any other chip replaces
    // it.
    filter.value = if (filter.value == chip.title) null else chip.title
}

private fun pickTechOrSites(onTech: () -> Unit, onSites: () -> Unit, index: Int) {
    // Only index 0 selects tech. Every other index, including negative ones, selects sites.
    when (index) {
        0 -> onTech()
        else -> onSites()
    }
}

private fun setFirstFlag(repository: DesktopStatusRepository, enabled: Boolean) {
    repository.updateSettings { settings -> settings.copy(first = enabled) }
}

private fun setSecondFlag(repository: DesktopStatusRepository, enabled: Boolean) {
    repository.updateSettings { settings -> settings.copy(second = enabled) }
}

private fun setThirdFlag(repository: DesktopStatusRepository, enabled: Boolean) {
    repository.updateSettings { settings -> settings.copy(third = enabled) }
}

private fun setSixthFlag(repository: DesktopStatusRepository, enabled: Boolean) {
    repository.updateSettings { settings -> settings.copy(sixth = enabled) }
}

private fun applyPanelValue(repository: DesktopStatusRepository, onClose: () -> Unit, value: Int) {
    repository.updateSettings { settings -> settings.copy(fifth = value) }
    onClose()
}

private fun applyProbeSet(repository: DesktopStatusRepository, onClose: () -> Unit, set: ProbeSet) {
    repository.updateSettings { settings -> settings.copy(fourth = set) }
    // The refresh is requested after the new probe set is written.
    repository.refresh()
    onClose()
}

private fun changePage(page: MutableIntState, value: Int) {
    page.intValue = value
}
