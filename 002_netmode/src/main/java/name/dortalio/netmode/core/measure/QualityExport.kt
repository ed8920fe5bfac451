/*
 * Formats one quality run, or a list of runs, into JSON, a chat summary, a character chart and a
 * 1200×520 SVG. The JSON export wraps the run and its stats in a versioned Report. History is
 * passed through QualityHistory.retain with the given time on both write and read. The text,
 * terminal and SVG exporters read only run.stats and run.points, and the chart and SVG group
 * points by target in first-seen order. The shared Json configuration is the only state.
 */
package name.dortalio.netmode.core.measure

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import name.dortalio.netmode.core.currentTimeMillis
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Exporters for one run: JSON, chat text, a terminal chart and a standalone SVG.
 * They only format data already present in the run.
 */
object QualityExport {
    /**
     * encodeDefaults writes Report's defaulted schemaVersion and measurement fields, and
     * ignoreUnknownKeys lets readHistory accept stored runs with fields QualityRun does not
     * declare.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    fun json(run: QualityRun): String =
        json.encodeToString(Report.serializer(), Report(run = run, summary = run.stats))

    /** Rolling history, pruned by [QualityHistory.retain] before it is encoded. */
    fun history(runs: List<QualityRun>, now: Long = currentTimeMillis()): String =
        json.encodeToString(ListSerializer(QualityRun.serializer()), QualityHistory.retain(runs, now))

    /** Total function for untrusted history: corrupt or oversized text degrades to no history. */
    fun readHistory(text: String?, now: Long = currentTimeMillis()): List<QualityRun> =
        if (text == null || text.length > 8_000_000) emptyList() else runCatching {
            QualityHistory.retain(json.decodeFromString(ListSerializer(QualityRun.serializer()), text), now)
        }.getOrDefault(emptyList())

    fun text(run: QualityRun, russian: Boolean = true): String {
        val summary = run.stats
        return buildString {
            appendLine(if (russian) "Качество соединения · ${summary.score ?: "—"}/100"
                else "Connection quality · ${summary.score ?: "—"}/100")
            appendLine("HTTPS min / avg / p95 / max: ${summary.minMs.ms()} / ${summary.avgMs.ms()} / ${summary.p95Ms.ms()} / ${summary.maxMs.ms()}")
            appendLine("Jitter: ${summary.jitterMs.ms()} · DNS: ${summary.dnsAvgMs.ms()}")
            // The failed count is sent minus received, and the percent is rounded to one decimal:
            // 12.345 becomes 123.45, then 123, then 12.3.
            appendLine("${if (russian) "Неудачные запросы" else "Failed requests"}: ${summary.sent - summary.received}/${summary.sent} · ${summary.failedPercent?.let { (it * 10).roundToInt() / 10.0 } ?: "—"}%")
            appendLine("${if (russian) "Рост задержки при загрузке" else "Latency increase during download"}: ${summary.loadedIncreaseMs.ms()}")
            appendLine(if (russian) "HTTP-ошибки не равны потерям IP-пакетов. DNS может быть из кэша. Оценка — эвристика, скорость не измеряется."
                else "HTTP failures are not IP packet loss. DNS may be cached. The score is a heuristic; bandwidth is not measured.")
            val score = summary.score
            // The bands are 80 and up, 60 to 79, and below 60, so a score of 72 gets the second
            // message; a null score adds no verdict line.
            if (score != null) appendLine(when {
                score >= 80 -> if (russian) "Стабильность подходит для звонков и интерактивных задач; пропускная способность проверяется отдельно." else "Stable enough for calls and interactive tasks; check bandwidth separately."
                score >= 60 -> if (russian) "Возможны задержки в звонках и интерактивных задачах." else "Calls and interactive tasks may experience delays."
                else -> if (russian) "Есть заметные сбои или скачки задержки; сравните результаты по узлам." else "Failures or latency spikes detected; compare destinations."
            })
        }
    }

    fun terminal(run: QualityRun, width: Int = 60): String {
        val columns = width.coerceIn(10, 120)
        val levels = " .:-=+*#%@"
        // One maximum across all targets keeps the rows on the same scale, and the floor of 1
        // avoids dividing by zero when every latency is 0 or none succeeded.
        val max = run.points.mapNotNull { it.latencyMs }.maxOrNull()?.coerceAtLeast(1) ?: 1
        return run.points.groupBy { it.target }.entries.joinToString("\n") { (target, points) ->
            val bucket = ceil(points.size.toDouble() / columns).toInt().coerceAtLeast(1)
            target.title + " |" + points.chunked(bucket).joinToString("") { chunk ->
                if (chunk.any { it.latencyMs == null }) "x" else {
                    // The !! cannot fail here, because this branch runs only when no latency in
                    // the chunk is null.
                    val stroke = chunk.mapNotNull { it.latencyMs }.maxOrNull()!!
                    // The worst latency in the bucket is scaled onto the ten levels and truncated:
                    // 120 ms against a 400 ms max gives 2.7, so index 2, ':'.
                    levels[(stroke.toDouble() / max * (levels.lastIndex)).toInt().coerceIn(0, levels.lastIndex)].toString()
                }
            } + "|"
        } + "\n0.." + max + " ms; x = failed request; time →"
    }

    fun svg(run: QualityRun): String {
        // Falls back to a 100 ms axis when no request succeeded.
        val maxLatency = (run.points.mapNotNull { it.latencyMs }.maxOrNull() ?: 100).coerceAtLeast(1)
        // The time axis spans at least one second.
        val end = run.points.maxOfOrNull { it.elapsedMs }?.coerceAtLeast(1000) ?: 1000
        fun x(p: QualityPoint) = 70.0 + 1080.0 * p.elapsedMs / end
        // Plots 0 ms at y 350 and maxLatency at y 70; for example, 50 of 200 ms lands at 280.
        // Failed points would map to the baseline.
        fun y(p: QualityPoint) = 350.0 - 280.0 * (p.latencyMs ?: 0) / maxLatency
        val colors = listOf("#2563eb", "#d97706", "#059669", "#9333ea", "#db2777", "#0891b2")
        return buildString {
            append("""<svg xmlns="http://www.w3.org/2000/svg" width="1200" height="520" viewBox="0 0 1200 520" role="img"><title>NetMode connection quality</title><rect width="1200" height="520" fill="white"/>""")
            append("""<g font-family="sans-serif" font-size="16" fill="#172033"><text x="30" y="30">NetMode · HTTPS latency · score ${run.stats.score ?: "—"}/100</text>""")
            append("""<path d="M70 60V350H1150" fill="none" stroke="#64748b"/><text x="8" y="70">$maxLatency ms</text><text x="70" y="375">0 s</text><text x="1080" y="375">${end / 1000} s</text>""")
            run.points.groupBy { it.target }.entries.forEachIndexed { index, (target, points) ->
                val color = colors[index % colors.size]
                var previous: QualityPoint? = null
                for (point in points) {
                    if (point.latencyMs == null) {
                        // Failed requests are drawn as a small cross just above the baseline at
                        // their time.
                        append("""<path d="M${x(point) - 3} 340l6 10m-6 0l6 -10" stroke="$color"/>""")
                        // a failed request breaks the line
                        previous = null
                    } else {
                        // Segments join only consecutive successes, since previous is reset after
                        // each failure.
                        previous?.let { append("""<path d="M${x(it)} ${y(it)}L${x(point)} ${y(point)}" fill="none" stroke="$color" stroke-width="2"/>""") }
                        append("""<circle cx="${x(point)}" cy="${y(point)}" r="${if (point.underLoad) 4 else 2}" fill="$color"/>""")
                        previous = point
                    }
                }
                // Legend entries sit three per row, 350 px apart, with rows 25 px lower; the
                // seventh target lands at x 70, y 460.
                append("""<text x="${70 + (index % 3) * 350}" y="${410 + (index / 3) * 25}" fill="$color">${escapeXml(target.title)} (${escapeXml(target.host)})</text>""")
            }
            append("""<text x="30" y="490">x = failed request; large dot = download active; DNS may be cached; not IP packet loss</text></g></svg>""")
        }
    }

    private fun Long?.ms(): String = this?.let { "$it ms" } ?: "—"

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped again.
     */
    private fun escapeXml(value: String): String = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    @Serializable
    private data class Report(
        val schemaVersion: Int = 1,
        val measurement: String = "HTTPS HEAD response time; failures are requests, not IP packets; DNS may be cached",
        val run: QualityRun,
        val summary: QualitySummary,
    )
}
