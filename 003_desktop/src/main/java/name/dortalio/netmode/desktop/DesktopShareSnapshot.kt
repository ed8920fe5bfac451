/*
 * Turns one DesktopStatus, a region profile and a language code into shareable output: a short
 * localized status text, a set of technical report files, and a set of journal export files, each
 * given as file name and content pairs. The report and the journal share one history list, which
 * pairs each event that carries a mode with the check stored at the same timestamp. checkedAt and
 * createdAt are fixed when the snapshot is constructed, so every output built from one snapshot
 * uses the same times.
 */
package name.dortalio.netmode.desktop

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import name.dortalio.netmode.core.classify.CategoryState
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.TransportState
import name.dortalio.netmode.core.report.ExportTables
import name.dortalio.netmode.core.report.ReportTables
import name.dortalio.netmode.core.report.TechReportText
import name.dortalio.netmode.core.share.ShareSummary
import name.dortalio.netmode.ui.mode.DiagnosticsStates
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.mode.StatusLines

/** Snapshot of the desktop state for sharing. */
class DesktopShareSnapshot(
    val status: DesktopStatus,
    val profile: RegionProfile,
    val language: String,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Falls back to 0 when there is no verdict; summaryText treats 0 as never checked, and the
     * report passes it on unchanged as lastCheckedAt.
     */
    val checkedAt: Long = status.verdict?.checkedAt ?: 0L

    /** Compact share text for the current status. */
    fun summaryText(): String {
        // Only the exact code "ru" selects Russian; any other string, including "RU" or "ru-RU",
        // gives English lines.
        val ru = language == "ru"
        val lines = mutableListOf<String>()
        lines.add(
            "NetMode: " +
                ModeVisuals.title(status.mode, profile, status.settings.proMode, language),
        )
        lines.add(
            when {
                checkedAt > 0 -> (if (ru) "Проверено: " else "Checked: ") + stamp(checkedAt)
                ru -> "Ещё не проверялось"
                else -> "Not checked yet"
            },
        )
        // With no verdict the text ends after the title and check lines, so a never-checked status
        // shares just two lines.
        status.verdict?.let { verdict ->
            val summary = ShareSummary.of(verdict, status.categories)
            // When StatusLines.network returns null, the summary's raw network id is shown instead
            // of a localized label.
            lines.add(
                "${if (ru) "Сеть: " else "Network: "}${StatusLines.network(verdict, language, true)
                    ?: summary.network.id}",
            )
            lines.add(
                "VPN: ${
                    if (ru) {
                        if (summary.vpn) {
                            "включён"
                        } else {
                            "выключен"
                        }
                    } else {
                        if (summary.vpn) {
                            "on"
                        } else {
                            "off"
                        }
                    }
                }",
            )
            // Skipped when no probes were counted, so "0 of 0" never appears.
            if (summary.total > 0) {
                lines.add(
                    if (ru) {
                        "Отвечают: ${summary.reachable} из ${summary.total}"
                    } else {
                        "Reachable: ${summary.reachable} of ${summary.total}"
                    },
                )
            }
            // Rows with zero probes are dropped. For example, a PARTIAL row with 3 passed of 4
            // prints "title: partly (3/4)" in English.
            summary.categories.filter { it.total > 0 }.forEach { row ->
                val state = when (row.state) {
                    CategoryState.WORKS -> if (ru) "работает" else "works"
                    CategoryState.PARTIAL -> if (ru) "частично" else "partly"
                    CategoryState.DOWN -> if (ru) "не работает" else "unavailable"
                    CategoryState.UNKNOWN -> if (ru) "не проверялось" else "not checked"
                }
                lines.add("${row.title}: $state (${row.passed}/${row.total})")
            }
            // Tier lines carry counts only, with no state word.
            if (summary.showTiers) {
                summary.tiers.filter { it.total > 0 }.forEach { lines.add("${it.title}: ${it.passed}/${it.total}") }
            }
        }
        return lines.joinToString("\n")
    }

    /** History lines built from events that carry a mode. */
    private fun history(): List<TechReportText.HistoryLine> = status.events.mapNotNull { event ->
        event.mode?.let {
            // Looks up a check stored under the event's exact timestamp. Without one, transport
            // comes from the event's connection and then OTHER, and the profile id comes from the
            // current profile.
            val history = status.checks[event.at]
            TechReportText.HistoryLine(
                at = event.at,
                mode = it,
                transport = history?.transport ?: event.connection?.carrierTransport ?: TransportState.OTHER,
                profileId = history?.profileId ?: profile.id,
            )
        }
    }

    /** Report files as file name to content pairs. */
    fun reportEntries(): List<Pair<String, String>> {
        val verdict = status.verdict
        // Converted once so the report text and events.csv list the same rows.
        val events = status.events.map { TechReportText.EventLine(it.at, it.type.id, it.value, it.label) }
        val history = history()
        // tech is null here; the computer's own technical results are appended below in the
        // desktop sections.
        val base = TechReportText.build(
            appVersion = desktopAppVersion(),
            snapshot = TechReportText.ReportSnapshot(
                now = createdAt,
                mode = status.mode,
                transport = verdict?.transport,
                connection = verdict?.connection,
                link = verdict?.link,
                profileId = profile.id,
                profileTitle = profile.title,
                lastCheckedAt = checkedAt,
                error = status.error,
            ),
            verdict = verdict,
            categories = status.categories,
            tech = null,
            history = history,
            events = events,
        )
        // Drops the base text's closing line so the desktop sections land before it, then appends
        // it again at the end.
        val body = base.removeSuffix("Конец отчёта.\n") + buildString {
            appendLine("== Компьютер ==")
            // A missing system property is printed as "null" by the string template.
            appendLine("Система: ${System.getProperty("os.name")} ${System.getProperty("os.version")}")
            appendLine("Архитектура: ${System.getProperty("os.arch")}")
            status.tech?.let { tech ->
                appendLine()
                appendLine("== Технические проверки компьютера ==")
                tech.forEach { (key, value) -> appendLine("$key: $value") }
            }
            status.speed?.let { speed ->
                appendLine()
                appendLine("== Замер скорости ==")
                // Speed rows are always formatted in Russian, matching the rest of the report
                // text.
                DiagnosticsStates.speedResults(speed, "ru").forEach { row ->
                    appendLine("${row.title}: ${row.value}")
                }
                DiagnosticsStates.speedDetails(speed, "ru").forEach { (key, value) -> appendLine("$key: $value") }
            }
        } + "\nКонец отчёта.\n"
        return listOf(
            "report.txt" to body,
            "events.csv" to ReportTables.eventsCsv(events),
            "probes.csv" to ReportTables.probesCsvOrEmpty(verdict),
            "history.jsonl" to ReportTables.historyJsonl(history),
        )
    }

    /**
     * Sorting by checkedAt puts rows in check order, whatever order status.checks holds them in.
     */
    fun journalEntries(): List<Pair<String, String>> {
        val checks = status.checks.values.sortedBy { it.checkedAt }
        val rows = checks.flatMap { ExportTables.checkRows(it) }
        return listOf(
            "events.csv" to ExportTables.eventsCsv(status.events),
            "checks.csv" to ExportTables.checksCsv(rows),
            "history.jsonl" to ExportTables.historyJsonl(history()),
        )
    }

    /**
     * Builds a new formatter on each call and renders the time at second precision in the
     * machine's default time zone.
     */
    private fun stamp(at: Long): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(
            Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()),
        )
}
