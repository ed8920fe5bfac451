/*
 * Draws a screen for running and reviewing connection quality tests. The panel collects the
 * controller's current run and its history flows, lets the user pick a duration and whether to add
 * download load, and starts or stops measuring through the controller. While a run exists, the
 * screen shows progress, a chart, the text summary, any stop reason, and export buttons that pass
 * JSON or SVG content to the caller. QualityChart plots each target's latency points on a canvas
 * scaled to the run's own maxima. QualityButton is the shared clickable box, whose label dims when
 * it is disabled.
 */
package name.dortalio.netmode.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import name.dortalio.netmode.core.measure.QualityController
import name.dortalio.netmode.core.measure.QualityExport
import name.dortalio.netmode.core.measure.QualityRun
import name.dortalio.netmode.core.measure.SpeedPlan
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors

@Composable
fun ConnectionQualityPanel(
    controller: QualityController,
    plan: SpeedPlan,
    language: String,
    colors: NetModeColors,
    onBack: () -> Unit,
    onExport: (format: String, content: String) -> Unit
) {
    val run by controller.state.collectAsState()
    val history by controller.history.collectAsState()
    // Chosen test length in seconds, kept across recompositions and read only when a test is
    // started.
    var duration by remember { mutableStateOf(60) }
    var withLoad by remember { mutableStateOf(false) }
    // A null run counts as idle, so the options and history stay enabled until a run reports that
    // it is running.
    val active = run?.running == true
    // Only the exact string "ru" selects Russian; any other value, including a regional tag, falls
    // back to English.
    val ru = language == "ru"

    // Picks the Russian or English text for the current language.
    fun t(russian: String, english: String): String = if (ru) russian else english

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Stops any measurement in progress before handing navigation back to the caller.
        QualityButton(t("Назад", "Back"), colors) { controller.stop(); onBack() }
        BasicText(
            t("Качество соединения", "Connection quality"),
            style = TextStyle(colors.text, 24.sp, FontWeight.Bold)
        )
        BasicText(
            t(
                "Задержка, скачки и сбои запросов к публичным узлам выбранного профиля. " +
                    "Тест не меняет режим доступа.",
                "Latency, jitter and request failures to the selected profile's public targets. " +
                    "This test does not change the access mode."
            ),
            style = TextStyle(colors.text2, 15.sp)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each label divides by 60 with integer division, so 300 shows as "5 min", and the
            // selected length gets a check mark; these buttons are locked while a test runs.
            listOf(60, 300, 600, 1800).forEach { seconds ->
                Box(Modifier.weight(1f)) {
                    QualityButton(
                        "${seconds / 60}${t(" мин", " min")}" + if (duration == seconds) " ✓" else "",
                        colors,
                        enabled = !active
                    ) { duration = seconds }
                }
            }
        }
        // Toggles the load option; it is locked during a run, like the duration buttons.
        QualityButton(
            t("Нагрузка: ", "Download load: ") +
                if (withLoad) t("вкл. · до 12 МБ", "on · up to 12 MB") else t("выкл.", "off"),
            colors,
            enabled = !active
        ) { withLoad = !withLoad }
        BasicText(
            t(
                "Без нагрузки — только короткие HTTPS HEAD и DNS. Нагрузка добавляет до 12 МБ тела загрузок; " +
                    "заголовки и TLS расходуют дополнительный трафик.",
                "Without load: short HTTPS HEAD and DNS only. Load adds up to 12 MB of response bodies; " +
                    "headers and TLS use additional traffic."
            ),
            style = TextStyle(colors.text2, 13.sp)
        )
        // One button both starts and stops; start receives the plan, duration and load flag as
        // they are at the moment of the tap.
        QualityButton(
            if (active) t("Остановить", "Stop") else t("Начать тест", "Start test"),
            colors
        ) { if (active) controller.stop() else controller.start(plan, duration, withLoad) }

        // Copying the delegated state into a local value allows the null check to smart-cast it
        // for the block below.
        val current = run
        if (current != null) {
            // Progress is the largest elapsedMs among the points, or 0 before any point arrives;
            // for example, 45500 ms shows as "45 / 60 s".
            val elapsed = current.points.maxOfOrNull { it.elapsedMs } ?: 0L
            BasicText(
                "${elapsed / 1000} / ${current.durationSeconds} s · " +
                    if (active) t("идёт измерение", "measuring")
                    else t("тест завершён", "test finished"),
                style = TextStyle(colors.text2, 15.sp)
            )
            QualityChart(current, colors)
            BasicText(
                QualityExport.text(current, ru),
                style = TextStyle(colors.text, 15.sp, lineHeight = 22.sp)
            )
            // Any reason outside the three known codes is shown as the screen-closed or
            // task-cancelled text.
            current.stopReason?.let { reason ->
                val readable = when (reason) {
                    "stopped" -> t("остановлен пользователем", "stopped by user")
                    "network_changed" -> t("соединение изменилось", "network changed")
                    "measurement_error" -> t("ошибка измерения", "measurement error")
                    else -> t("экран закрыт или задача отменена", "screen closed or task cancelled")
                }
                BasicText(
                    t("Тест прерван: ", "Test interrupted: ") + readable,
                    style = TextStyle(colors.text2, 14.sp)
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Exports are possible only after the run has stopped and has at least one point.
                QualityButton("JSON", colors, enabled = !active && current.points.isNotEmpty()) {
                    onExport("json", QualityExport.json(current))
                }
                QualityButton(t("График SVG", "SVG chart"), colors, enabled = !active && current.points.isNotEmpty()) {
                    onExport("svg", QualityExport.svg(current))
                }
            }
            BasicText(
                t(
                    "DNS измеряется системным резолвером, возможен кэш. " +
                        "Рост задержки показывается только при подтверждённых ответах во время загрузки. " +
                        "«—» означает недостаточно данных.",
                    "DNS uses the system resolver and may be cached. " +
                        "Loaded latency is shown only with confirmed responses during transfer. " +
                        "“—” means insufficient evidence."
                ),
                style = TextStyle(colors.text2, 13.sp)
            )
        }
        BasicText(
            t("История: последний час", "History: last hour"),
            style = TextStyle(colors.text2, 13.sp)
        )
        if (history.isNotEmpty()) {
            BasicText(
                t("Последние тесты · только на устройстве", "Recent tests · stored on this device"),
                style = TextStyle(colors.text, 18.sp, FontWeight.Bold)
            )
            // Entries are numbered from 1, and a null score shows as a dash; tapping an entry asks
            // the controller to show that past run.
            history.forEachIndexed { index, item ->
                val score = item.stats.score?.toString() ?: "—"
                QualityButton(
                    "${index + 1}. ${item.planId} · ${item.points.size} · $score/100",
                    colors,
                    enabled = !active
                ) { controller.show(item) }
            }
            QualityButton(t("Очистить историю", "Clear history"), colors, enabled = !active) {
                controller.clearHistory()
            }
        }
    }
}

/**
 * Plots one polyline per target, with time on the x axis and latency on the y axis, and then lists
 * each target with its most recent result.
 */
@Composable
fun QualityChart(run: QualityRun, colors: NetModeColors) {
    // Targets take colours by group index and wrap around, so a seventh target reuses the first
    // colour.
    val palette = listOf(
        Color(0xFF3B82F6), Color(0xFFD97706), Color(0xFF10B981),
        Color(0xFFA855F7), Color(0xFFEC4899), Color(0xFF06B6D4)
    )
    // The latency scale tops out at the largest successful latency, at least 1 to keep the
    // division below nonzero; it is 100 when every point failed or none exist.
    val maximum = run.points.mapNotNull { it.latencyMs }.maxOrNull()?.coerceAtLeast(1L) ?: 100L
    // The time scale is at least 1000 ms, so a run with only early points still spans one second.
    val maximumTime = run.points.maxOfOrNull { it.elapsedMs }?.coerceAtLeast(1000L) ?: 1000L
    // groupBy keeps targets in first-seen order and points in list order, so chart colours match
    // the legend numbering below.
    val groups = run.points.groupBy { it.target }
    BasicText(
        "0..$maximum ms · 0..${maximumTime / 1000} s · × = failed · ● = load",
        style = TextStyle(colors.text2, 13.sp)
    )
    Canvas(
        Modifier.fillMaxWidth().height(200.dp)
            .background(colors.surface2, RoundedCornerShape(8.dp))
            .semantics {
                contentDescription =
                    "HTTPS latency chart: ${run.stats.received}/${run.stats.sent} successful responses; " +
                        "maximum $maximum ms"
            }
    ) {
        groups.entries.forEachIndexed { index, entry ->
            val color = palette[index % palette.size]
            var previous: Offset? = null
            entry.value.forEach { point ->
                val x = 8f + (size.width - 16f) * point.elapsedMs / maximumTime
                val latency = point.latencyMs
                // A failed point draws a small cross near the bottom edge and clears previous, so
                // the line breaks instead of joining across the failure.
                if (latency == null) {
                    drawLine(color, Offset(x - 3f, size.height - 12f), Offset(x + 3f, size.height - 6f), 2f)
                    drawLine(color, Offset(x - 3f, size.height - 6f), Offset(x + 3f, size.height - 12f), 2f)
                    previous = null
                } else {
                    // 12 px margins at top and bottom; with height 200, latency 50 and maximum
                    // 100, y = 200 − 12 − 176 × 0.5 = 100.
                    val y = size.height - 12f - (size.height - 24f) * latency / maximum
                    val current = Offset(x, y)
                    previous?.let { drawLine(color, it, current, 2f) }
                    // Points measured under load get a larger dot, radius 4 instead of 2.
                    drawCircle(color, if (point.underLoad) 4f else 2f, current)
                    previous = current
                }
            }
        }
    }
    groups.entries.forEachIndexed { index, entry ->
        val last = entry.value.lastOrNull()
        // Shows the target's last point, or a cross when that point failed.
        val value = last?.latencyMs?.let { "$it ms" } ?: "×"
        BasicText(
            "${index + 1}. ${entry.key.title} · ${entry.key.host} · $value",
            style = TextStyle(palette[index % palette.size], 14.sp)
        )
    }
}

/**
 * Disabled buttons ignore taps and draw their label in the secondary text colour.
 */
@Composable
fun QualityButton(label: String, colors: NetModeColors, enabled: Boolean = true, action: () -> Unit) {
    // Background and clickable come before padding, so the coloured area and the touch target both
    // include the padding, and the height never drops below Dimens.touch.
    Box(
        Modifier.heightIn(min = Dimens.touch)
            .background(colors.surface2, RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = action)
            .padding(horizontal = 12.dp, vertical = 14.dp)
    ) {
        BasicText(
            label,
            style = TextStyle(if (enabled) colors.text else colors.text2, 14.sp)
        )
    }
}
