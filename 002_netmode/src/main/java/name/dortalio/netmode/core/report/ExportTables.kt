/*
 * Turns journal events, check verdicts and mode history into export text: CSV whose header lists
 * stay in step with the row builders, and JSON lines. Every CSV goes through csv, which writes the
 * header first and quotes cells only when needed. ReportTables reuses csv for its own tables.
 */
package name.dortalio.netmode.core.report

import name.dortalio.netmode.core.json.JsonBuilder
import name.dortalio.netmode.core.model.NetEvent
import name.dortalio.netmode.core.model.Verdict

/** Journal export tables: CSV with [ExportColumns] headers, history as JSON lines. */
object ExportTables {

    /**
     * Fifteen columns; eventsCsv must build its cells in exactly this order.
     */
    private val EVENT_HEADER = listOf(
        ExportColumns.EVENT_AT, ExportColumns.EVENT_TYPE, ExportColumns.EVENT_VALUE, ExportColumns.EVENT_LABEL,
        ExportColumns.EVENT_TRANSPORT, ExportColumns.EVENT_OPERATOR, ExportColumns.EVENT_SIM_SLOT,
        ExportColumns.EVENT_RADIO, ExportColumns.EVENT_MCC, ExportColumns.EVENT_MNC, ExportColumns.EVENT_VPN,
        ExportColumns.EVENT_INTERFACE, ExportColumns.EVENT_ADDRESSES, ExportColumns.EVENT_DNS, ExportColumns.EVENT_MTU,
    )

    /**
     * Thirteen columns, matched cell by cell by checkRows.
     */
    private val CHECK_HEADER = listOf(
        ExportColumns.CHECK_AT, ExportColumns.CHECK_MODE, ExportColumns.CHECK_PROFILE, ExportColumns.CHECK_TRANSPORT,
        ExportColumns.CHECK_DURATION_MS, ExportColumns.CHECK_PROBE_ID, ExportColumns.CHECK_PROBE_TITLE,
        ExportColumns.CHECK_PROBE_TARGET, ExportColumns.CHECK_OUTCOME, ExportColumns.CHECK_HTTP_STATUS,
        ExportColumns.CHECK_LATENCY_MS, ExportColumns.CHECK_TLS, ExportColumns.CHECK_DETAIL,
    )

    /** One row per probe result of [verdict], in [CHECK_HEADER] order. */
    fun checkRows(verdict: Verdict): List<List<String>> = verdict.results.map { result ->
        listOf(
            verdict.checkedAt.toString(), verdict.mode.id, verdict.profileId, verdict.transport.id,
            verdict.durationMs.toString(), result.spec.id, result.spec.title, result.spec.target,
            result.outcome.id, result.httpStatus?.toString().orEmpty(), result.latencyMs.toString(),
            result.tlsVersion.orEmpty(), result.detail.orEmpty(),
        )
    }

    fun checksCsv(rows: List<List<String>>): String = csv(CHECK_HEADER, rows)

    /**
     * A null connection, cellular or link leaves those cells empty instead of failing; address and
     * DNS lists each share one cell, separated by spaces.
     */
    fun eventsCsv(events: List<NetEvent>): String = csv(
        EVENT_HEADER,
        events.map { event ->
            val connection = event.connection
            val cellular = connection?.cellular
            val link = connection?.link
            listOf(
                event.at.toString(), event.type.id, event.value, event.label.orEmpty(),
                connection?.transport?.id.orEmpty(), cellular?.operator.orEmpty(),
                cellular?.slotIndex?.toString().orEmpty(), cellular?.radio.orEmpty(), cellular?.mcc.orEmpty(),
                cellular?.mnc.orEmpty(), connection?.vpn?.toString().orEmpty(), link?.interfaceName.orEmpty(),
                link?.addresses.orEmpty().joinToString(" "), link?.dnsServers.orEmpty().joinToString(" "),
                link?.mtu?.toString().orEmpty(),
            )
        },
    )

    /**
     * Each line is one JSON object ended by a newline, so an empty history yields an empty string.
     */
    fun historyJsonl(history: List<TechReportText.HistoryLine>): String = history.joinToString("") { line ->
        JsonBuilder()
            .put("at", line.at)
            .put("mode", line.mode.id)
            .put("transport", line.transport.id)
            .put("profile", line.profileId)
            .toString() + "\n"
    }

    /**
     * Every row, the last one included, ends with a newline; row lengths are not checked against
     * the header.
     */
    internal fun csv(header: List<String>, rows: List<List<String>>): String =
        (listOf(header) + rows).joinToString("") { row -> row.joinToString(",") { cell(it) } + "\n" }

    /**
     * Quotes a cell only if it holds a comma, quote or line break, and doubles any inner quotes,
     * so a"b,c becomes "a""b,c".
     */
    private fun cell(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + value.replace("\"", "\"\"") + "\""
        } else {
            value
        }
}
