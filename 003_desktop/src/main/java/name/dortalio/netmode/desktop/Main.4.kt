package name.dortalio.netmode.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.core.model.ProbeSet
import name.dortalio.netmode.ui.mode.CategoryRows
import name.dortalio.netmode.ui.mode.DiagnosticsStates
import name.dortalio.netmode.ui.mode.UiTexts
import name.dortalio.netmode.ui.theme.NetModeColors

// Shows the content for the selected panel key; "category:<id>" keys show one category's sites.
@Composable
private fun DetailPanel(
    panel: String,
    repository: DesktopStatusRepository,
    status: DesktopStatus,
    language: String,
    colors: NetModeColors,
    onClose: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Action("←", colors.surface2, colors.text, true, onClose)
        // Keys that match no branch show only the back button.
        when {
            panel.startsWith("category:") -> {
                // The same personal probes go to both the category rows and the site list so that
                // both reflect the current personal sites.
                val probes = CategoryRows.personalProbes(status.settings.personalSites)
                // If no row has the requested id, the title is skipped but the site list below is
                // still built from the same id.
                val row = CategoryRows.of(
                    status.categories,
                    repository.profile,
                    status.verdict,
                    language,
                    probes,
                ).find { it.id == panel.removePrefix("category:") }
                row?.let { Label(it.title, colors.text, 19, true) }
                // A null detail adds nothing, so a row reads "Title: answer" or "Title: answer ·
                // detail".
                PagedDetails(DiagnosticsStates.sites(
                    panel.removePrefix("category:"), status.verdict, language, status.settings.proMode, probes,
                ).map { "${it.title}: ${it.answer}${it.detail?.let { detail -> " · $detail" }.orEmpty()}" }, colors)
            }
            panel == "probes" -> {
                Label(UiTexts.PROBES.resolve(language), colors.text, 19, true)
                ProbeSet.entries.forEach { set -> Action(
                    set.id + if (status.settings.probeSet == set) " ✓" else "",
                    colors.surface2, colors.text, true, remember(repository, set, onClose) { { repository.setProbeSet(set); onClose() } },
                ) }
                // This lists every probe whose set the currently selected set includes.
                PagedDetails(repository.profile.allProbes.filter { status.settings.probeSet.includes(it.set) }.map { it.title }, colors)
            }
            panel == "region" -> Label(repository.profile.title, colors.text, 18, false)
            panel == "tech" -> {
                Label(if (language == "ru") "Технические проверки" else "Technical checks", colors.text, 19, true)
                // The button is disabled while checks run, so a second run cannot start.
                Action(if (language == "ru") "Проверить публичные адреса" else "Check public addresses", colors.button, colors.onButton, !status.techRunning,
                    repository::runTechChecks)
                if (status.techRunning) Label(UiTexts.CHECKING.resolve(language), colors.text2, 14, false)
                // Before any result, tech is null and the list is empty.
                PagedDetails((status.tech ?: emptyMap()).map { "${it.key}: ${it.value}" }, colors)
            }
            panel == "about" -> Label(UiTexts.ABOUT_TEXT.resolve(language), colors.text, 17, false)
            panel == "clear" -> {
                Label(if (language == "ru") "Удалить локальный журнал и снимки проверок?" else "Delete local history and snapshots?", colors.text, 18, false)
                Action(UiTexts.CLEAR.resolve(language), colors.button, colors.onButton, true,
                    remember(repository, onClose) { { repository.clearJournal(); onClose() } })
            }
            panel == "sites" -> PersonalSitesPanel(repository, status, language, colors, Modifier.weight(1f))
            panel == "interval" -> {
                Label(UiTexts.INTERVAL.resolve(language), colors.text, 19, true)
                listOf(1, 5, 15, 30, 60).forEach { minutes -> Action("$minutes мин" + if (status.settings.intervalMinutes == minutes) " ✓" else "",
                    colors.surface2, colors.text, true, remember(repository, minutes, onClose) { { repository.setIntervalMinutes(minutes); onClose() } }) }
            }
        }
    }
}
