package name.dortalio.netmode.core.report

import name.dortalio.netmode.core.classify.EventStats
import name.dortalio.netmode.core.currentTimeMillis
import name.dortalio.netmode.core.model.EventType
import name.dortalio.netmode.core.model.NetEvent
import name.dortalio.netmode.core.model.Verdict

/** Tables attached to the technical report. */
object ReportTables {

    /** Share of time (0..1) per mode id, from the first history line until now, largest first. */
    fun historyShares(history: List<TechReportText.HistoryLine>): List<Pair<String, Double>> {
        val sorted = history.sortedBy { it.at }
        val from = sorted.firstOrNull()?.at ?: return emptyList()
        val events = sorted.map { NetEvent(it.at, EventType.MODE, it.mode.id) }
        return EventStats.shares(EventStats.spans(events, from, currentTimeMillis())).map { (mode, share) -> mode.id to share }
    }

    fun eventsCsv(events: List<TechReportText.EventLine>): String = ExportTables.csv(
        listOf(ExportColumns.EVENT_AT, ExportColumns.EVENT_TYPE, ExportColumns.EVENT_VALUE, ExportColumns.EVENT_LABEL),
        events.map { listOf(it.at.toString(), it.type, it.value, it.label.orEmpty()) },
    )

    /** The probes of [verdict] as CSV, or an empty text without a verdict. */
    fun probesCsvOrEmpty(verdict: Verdict?): String =
        verdict?.let { ExportTables.checksCsv(ExportTables.checkRows(it)) }.orEmpty()

    fun historyJsonl(history: List<TechReportText.HistoryLine>): String = ExportTables.historyJsonl(history)
}
