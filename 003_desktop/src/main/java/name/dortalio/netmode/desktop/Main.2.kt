package name.dortalio.netmode.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.core.measure.SpeedPlan
import name.dortalio.netmode.ui.mode.DiagnosticsStates
import name.dortalio.netmode.ui.mode.StatusInput
import name.dortalio.netmode.ui.mode.StatusLines
import name.dortalio.netmode.ui.mode.UiTexts
import name.dortalio.netmode.ui.screens.DiagnosticsPro
import name.dortalio.netmode.ui.screens.DiagnosticsSimple
import name.dortalio.netmode.ui.theme.NetModeColors

// Shows the pro diagnostics screen, or the simple panel with buttons for tech checks and personal sites.
@Composable
private fun DesktopDiagnostics(
    repository: DesktopStatusRepository,
    status: DesktopStatus,
    input: StatusInput,
    language: String,
    colors: NetModeColors,
    onTech: () -> Unit,
    onSites: () -> Unit,
) {
    val profile = repository.profile
    val speed = status.speed
    if (status.settings.proMode) {
        // Remembered only inside the pro branch, so expanded sections and the failure filter reset
        // whenever pro mode is switched off and on again.
        var expanded by remember { mutableStateOf(setOf<Int>()) }
        // Null means no failure filter; tapping the selected chip again sets it back to null.
        var filter by remember { mutableStateOf<String?>(null) }
        // Built once and then copied, so only the speed button text and the section list differ
        // from the shared pro state.
        val base = DiagnosticsStates.pro(input, profile, language, colors.dark, DiagnosticsStates.speedResults(speed, language), DiagnosticsStates.speedDetails(speed, language))
        // Section index 0 opens tech checks and any other index opens sites, so the order of the
        // sections list must match. Measure taps are ignored while a run is in progress.
        DiagnosticsPro(
            state = base.copy(
                speedButton = if (status.speedRunning) UiTexts.MEASURING.resolve(language) else base.speedButton,
                sections = listOf(
                    if (language == "ru") "Тех. проверки" else "Tech checks",
                    sitesTitle(language),
                ),
            ),
            colors = colors,
            modifier = Modifier.fillMaxSize(),
            expanded = expanded,
            selectedFailure = filter,
            onToggle = { index -> expanded = if (index in expanded) expanded - index else expanded + index },
            onSelectFailure = { chip -> filter = if (filter == chip.id) null else chip.id },
            onMeasureSpeed = { if (status.speedRunning) Unit else repository.measureSpeed() },
            onOpenSection = { section -> if (section == 0) onTech() else onSites() },
            speedMeasuring = status.speedRunning,
            embedded = true,
        )
    } else {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Connection falls back from the network line to the transport id, then to a dash. The
            // idle button shows the planned download size.
            DiagnosticsSimple(
                title = DiagnosticsStates.whyTitle(status.mode, profile, language),
                reasons = DiagnosticsStates.reasons(status.categories, language),
                connectionTitle = UiTexts.CONNECTION.resolve(language),
                connectionValue = StatusLines.network(status.verdict, language, dpi = false) ?: status.verdict?.transport?.id ?: "—",
                speedTitle = UiTexts.SPEED.resolve(language),
                speedValue = DiagnosticsStates.simpleSpeed(speed)?.let { DiagnosticsStates.speedLine(it, language) },
                speedButton = if (status.speedRunning) UiTexts.MEASURING.resolve(language) else "${UiTexts.MEASURE.resolve(language)} · ~${SpeedPlan.DEFAULT.plannedMegabytes} MB",
                colors = colors,
                onMeasureSpeed = { if (status.speedRunning) Unit else repository.measureSpeed() },
                speedMeasuring = status.speedRunning,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Equal weights split the row in half between the two actions.
                Box(Modifier.weight(1f)) {
                    Action(if (language == "ru") "Тех. проверки" else "Tech checks", colors.surface2, colors.text, true, onTech)
                }
                Box(Modifier.weight(1f)) {
                    Action(sitesTitle(language), colors.surface2, colors.text, true, onSites)
                }
            }
        }
    }
}
