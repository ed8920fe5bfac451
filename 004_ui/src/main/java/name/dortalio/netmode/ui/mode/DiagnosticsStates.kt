/*
 * Turns a network verdict, a region profile and speed-test results into localized strings and row
 * models for the diagnostics screen. The strings built by hand here are Russian only when the
 * language code lowercases to "ru", and English otherwise. pro is the main assembler: it pairs
 * HomeStates tier rows with per-probe lines from probeLine. speedResults and speedDetails prepare
 * the speed list and info pairs that callers pass into pro. The object keeps no mutable state; its
 * only fields are fixed localized phrases.
 */
package name.dortalio.netmode.ui.mode

import name.dortalio.netmode.core.classify.CategoryState
import name.dortalio.netmode.core.classify.CategoryStatus
import name.dortalio.netmode.core.measure.LatencySummary
import name.dortalio.netmode.core.measure.SpeedSegment
import name.dortalio.netmode.core.model.LocalizedText
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.ProbeOutcome
import name.dortalio.netmode.core.model.ProbeResult
import name.dortalio.netmode.core.model.ProbeSpec
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.TierSpec
import name.dortalio.netmode.core.model.Verdict
import name.dortalio.netmode.ui.screens.DiagnosticsProState
import name.dortalio.netmode.ui.screens.ProbeLine
import name.dortalio.netmode.ui.screens.ReasonLine
import name.dortalio.netmode.ui.screens.SiteRow
import name.dortalio.netmode.ui.screens.SpeedResult
import name.dortalio.netmode.ui.screens.SpeedVerdict
import name.dortalio.netmode.ui.screens.TierDetail

/**
 * Data for the diagnostics/"why" layer.
 */
object DiagnosticsStates {

    /**
     * Wraps the short mode title in quotation marks that match the language.
     */
    fun whyTitle(mode: NetworkMode, profile: RegionProfile, language: String): String {
        val name = ModeVisuals.shortTitle(mode, profile, language)
        return if (language.lowercase() == "ru") "Почему „$name“" else "Why “$name”"
    }

    fun reasons(categories: List<CategoryStatus>, language: String): List<ReasonLine> {
        val known = categories.filter { it.state != CategoryState.UNKNOWN }
        // UNKNOWN categories are dropped before counting. With more than three known, only the
        // first and the last two remain, so known A, B, C, D, E yield A, D, E. An empty input
        // gives no lines.
        val chosen = if (known.size <= 3) known else listOf(known.first()) + known.takeLast(2)
        return chosen.map { category ->
            val result = when (category.state) {
                // UNKNOWN was filtered out above, so the else branch covers only the remaining
                // non-working states.
                CategoryState.WORKS -> OPEN_YES
                CategoryState.PARTIAL -> OPEN_PARTLY
                else -> OPEN_NO
            }.resolve(language)
            // The flag is true only for fully working categories; PARTIAL counts as not working.
            ReasonLine("${category.title} $result", category.state == CategoryState.WORKS)
        }
    }

    /**
     * For example, 12.7 gives "12 Mbit/s — " followed by the caption for that speed.
     */
    fun speedLine(mbps: Double, language: String): String =
        "${mbps(mbps, language)} — ${speedCaption(mbps, language)}"

    /**
     * The when has no else, so any new SpeedVerdict value needs its own branch here.
     */
    fun speedCaption(mbps: Double, language: String): String = when (SpeedVerdict.of(mbps)) {
        SpeedVerdict.MESSAGES ->
            LocalizedText.of("хватит для сообщений", "enough for messages").resolve(language)
        SpeedVerdict.MUSIC_MAPS ->
            LocalizedText.of("хватит для музыки и карт", "enough for music and maps").resolve(language)
        SpeedVerdict.VIDEO ->
            LocalizedText.of("хватит для видео", "enough for video").resolve(language)
        SpeedVerdict.FAST ->
            LocalizedText.of("быстро", "fast").resolve(language)
    }

    /**
     * Both branches truncate rather than round. 12.7 becomes "12", and 3.46 gives tenths 34, so
     * "3.4", or "3,4" in Russian.
     */
    fun mbps(value: Double, language: String): String {
        val ru = language.lowercase() == "ru"
        val number =
            if (value >= 10) value.toInt().toString()
            else {
                val tenths = (value * 10).toInt()
                "${tenths / 10}${if (ru) "," else "."}${tenths % 10}"
            }
        return if (ru) "$number Мбит/с" else "$number Mbit/s"
    }

    /**
     * A null speed shows a dash as the value and "not measured" as the caption.
     */
    fun speedResult(title: String, mbps: Double?, language: String): SpeedResult =
        SpeedResult(
            title = title,
            mbps = mbps,
            value = mbps?.let { mbps(it, language) } ?: "—",
            caption = mbps?.let { speedCaption(it, language) }
                ?: NOT_MEASURED.resolve(language),
        )

    /**
     * Assemble the complete diagnostics-screen state.
     */
    fun pro(
        input: StatusInput,
        profile: RegionProfile,
        language: String,
        dark: Boolean,
        speed: List<SpeedResult>,
        speedInfo: List<Pair<String, String>> = emptyList(),
    ): DiagnosticsProState {
        val verdict = input.verdict
        // associateBy keeps the last result for a duplicate id. Without a verdict the map is
        // empty, so every tier gets no probe lines.
        val byId = verdict?.results?.associateBy { it.spec.id } ?: emptyMap()
        // zip below stops at the shorter list, so tiers without a matching row, or rows without a
        // tier, are dropped. Tiers whose ladder level is null count as level 0 and are excluded.
        val rows = HomeStates.tiers(verdict, profile, language, dark)
        // Ladder tiers, highest level first, paired by position with the rows.
        val details = profile.tiers
            .filter { (it.mode.ladderLevel ?: 0) > 0 }
            .sortedByDescending { it.mode.ladderLevel }
            .zip(rows) { tier: TierSpec, row ->
                TierDetail(
                    row = row,
                    probes = tier.probes.mapNotNull { byId[it.id] }
                        .map { probeLine(it, language) },
                )
            }
        return DiagnosticsProState(
            summary = summary(input.mode, verdict, profile, language),
            tiersTitle = HomeStates.tiersTitle(input.mode, language),
            tiers = details,
            failureTitle = LocalizedText.of("Вид отказа", "Failure type").resolve(language),
            failures = HomeStates.failures(verdict, language),
            techTitle = LocalizedText.of("Техника сети", "Network").resolve(language),
            tech = StatusLines.connectionLines(verdict, language),
            speedTitle = LocalizedText.of("Скорость", "Speed").resolve(language),
            speed = speed,
            speedInfo = speedInfo,
            speedButton = LocalizedText.of("Замер скорости", "Speed test").resolve(language),
            actions = listOf(
                LocalizedText.of("Тех. проверки", "Tech checks"),
                LocalizedText.of("Мои сайты", "My sites"),
            ).map { it.resolve(language) },
        )
    }

    /**
     * The when covers every SpeedSegment value without an else, so a new segment must get a title
     * here.
     */
    fun segmentTitle(segment: SpeedSegment, language: String): String = when (segment) {
        SpeedSegment.GOV -> LocalizedText.of("Госсайты", "Government")
        SpeedSegment.WHITELIST -> LocalizedText.of("Белый список", "Allow-list")
        SpeedSegment.NATIONAL -> LocalizedText.of(
            "Российский хостинг", "Russian hosting")
        SpeedSegment.CDN -> LocalizedText.of("CDN", "CDN")
        SpeedSegment.FOREIGN -> LocalizedText.of("Зарубежные", "Foreign")
    }.resolve(language)

    fun speedResults(
        result: name.dortalio.netmode.core.measure.SpeedResult?,
        language: String,
    ): List<SpeedResult> {
        // A missing result yields no rows at all, not even the upload row.
        if (result == null) return emptyList()
        return buildList {
            // Each download becomes one row, titled by its segment when it has one and by its own
            // title otherwise.
            result.downloads.forEach { measurement ->
                add(speedResult(
                    title = measurement.segment?.let { segmentTitle(it, language) }
                        ?: measurement.title,
                    mbps = measurement.throughput?.mbps,
                    language = language,
                ))
            }
            // The upload row is always appended last. When no upload throughput was measured, it
            // shows as not measured.
            add(speedResult(
                title = UiTexts.SPEED_UPLOAD.resolve(language),
                mbps = result.upload?.throughput?.mbps,
                language = language,
            ))
        }
    }

    fun speedDetails(
        result: name.dortalio.netmode.core.measure.SpeedResult?,
        language: String,
    ): List<Pair<String, String>> {
        if (result == null) return emptyList()
        return buildList {
            // The overall volume and duration summary always comes first, before the per-host
            // latency pairs.
            add(
                UiTexts.SPEED_SUMMARY.resolve(language) to
                    speedSummary(result, language)
            )
            // Each host adds one "Latency · title" pair, titled the same way as the download rows.
            result.hosts.forEach { host ->
                val title = host.target.segment
                    ?.let { segmentTitle(it, language) }
                    ?: host.target.title
                add(
                    "${UiTexts.SPEED_LATENCY.resolve(language)} · $title" to
                        latencySummary(host.summary, language)
                )
            }
        }
    }

    /** Fastest download throughput, or null when none was measured. */
    fun simpleSpeed(result: name.dortalio.netmode.core.measure.SpeedResult?): Double? =
        result?.downloads
            ?.mapNotNull { it.throughput?.mbps }
            ?.maxOrNull()

    /**
     * Uses decimal megabytes and truncates to tenths. For example, 2_345_678 bytes and 8_400 ms
     * give "2.3 MB · 8.4 s".
     */
    private fun speedSummary(
        result: name.dortalio.netmode.core.measure.SpeedResult,
        language: String,
    ): String {
        val ru = language.lowercase() == "ru"
        val volume = oneDecimal(result.bytesUsed / 1_000_000.0, language)
        val duration = oneDecimal(result.durationMs / 1_000.0, language)
        val megabyte = if (ru) "МБ" else "MB"
        val second = if (ru) "с" else "s"
        return "$volume $megabyte · $duration $second"
    }

    private fun latencySummary(summary: LatencySummary?, language: String): String {
        // A host without a summary reads "not measured", in the same way as an unmeasured speed.
        if (summary == null) return NOT_MEASURED.resolve(language)
        val ru = language.lowercase() == "ru"
        val millisecond = if (ru) "мс" else "ms"
        val jitter = if (ru) "джиттер" else "jitter"
        // lossRatio is a fraction, so 0.25 becomes "25.0%".
        val loss = "${oneDecimal(summary.lossRatio * 100, language)}%"
        // With nothing received only the loss is shown.
        if (summary.received == 0) {
            return if (ru) "потери $loss" else "$loss loss"
        }
        // The average and the jitter are printed as stored, with no decimal formatting.
        return "${summary.avgMs} $millisecond · " +
            "$jitter ${summary.jitterMs} $millisecond · " +
            "${if (ru) "потери" else "loss"} $loss"
    }

    /**
     * Truncates to one decimal and clamps negatives to zero. For example, 2.39 gives tenths 23, so
     * "2.3", and -1.0 gives "0.0".
     */
    private fun oneDecimal(value: Double, language: String): String {
        val tenths = (value * 10).toInt().coerceAtLeast(0)
        val whole = tenths / 10
        val separator = if (language.lowercase() == "ru") "," else "."
        return "$whole$separator${tenths % 10}"
    }

    fun summary(
        mode: NetworkMode,
        verdict: Verdict?,
        profile: RegionProfile,
        language: String,
    ): String {
        // Without a verdict, or for a mode outside the ladder, the counts are meaningless, so the
        // generic mode explanation is used.
        if (verdict == null || mode.ladderLevel == null) {
            return ModeVisuals.explanation(mode, profile, language)
        }
        val title = ModeVisuals.title(mode, profile, true, language)
        val ru = language.lowercase() == "ru"
        // This reads like "7 of 9 sites respond" and is appended after the full mode title.
        val counts = if (ru) {
            "${verdict.reachableCount} из ${verdict.probeCount} сайтов отвечают"
        } else {
            "${verdict.reachableCount} of ${verdict.probeCount} sites respond"
        }
        return "$title: $counts"
    }

    fun probeLine(result: ProbeResult, language: String): ProbeLine {
        val ru = language.lowercase() == "ru"
        // Joins the available phases as "DNS 12 · connect 40 · response 85 ms", with the unit
        // written once. If there is no timing, or every phase is null, it falls back to latencyMs,
        // but only when that value is positive; otherwise the timing is null.
        val timing = result.timing?.let {
            listOfNotNull(
                it.dnsMs?.let { ms -> "DNS $ms" },
                it.connectMs?.let { ms -> "${if (ru) "соединение" else "connect"} $ms" },
                it.responseMs?.let { ms -> "${if (ru) "ответ" else "response"} $ms" },
            ).joinToString(" · ").takeIf(String::isNotEmpty)?.let {
                "$it${if (ru) " мс" else " ms"}"
            }
        } ?: result.latencyMs
            .takeIf { it > 0 }
            ?.let { "$it ${if (ru) "мс" else "ms"}" }
        return ProbeLine(
            title = result.spec.title,
            ok = result.outcome.isSuccess,
            outcome = HomeStates.failureTitle(result.outcome, language),
            timing = timing,
        )
    }

    /**
     * Site rows for one category; for "_personal" the rows follow
     * [personalProbes]. A diagnosed result only applies while its target
     * still matches the probe's target, otherwise the row stays UNKNOWN.
     */
    fun sites(
        categoryId: String,
        verdict: Verdict?,
        language: String,
        pro: Boolean,
        personalProbes: List<ProbeSpec> = verdict?.personalResults?.map { it.spec } ?: emptyList(),
    ): List<SiteRow> {
        // The personal category draws from personalResults, and every other category filters the
        // main results by category id.
        val results = if (categoryId == CategoryRows.PERSONAL_ID) {
            verdict?.personalResults ?: emptyList()
        } else {
            verdict?.results?.filter { it.spec.category == categoryId } ?: emptyList()
        }
        val byId = results.associateBy { it.spec.id }
        val probes: List<ProbeSpec> =
            if (categoryId == CategoryRows.PERSONAL_ID) personalProbes
            else results.map { it.spec }
        return probes.map { probe ->
            val result = byId[probe.id]?.takeIf { it.spec.target == probe.target }
            val state = when {
                // An ERROR outcome means the check itself failed, so it is shown as unknown rather
                // than down.
                result == null || result.outcome == ProbeOutcome.ERROR -> CategoryState.UNKNOWN
                result.outcome.isSuccess -> CategoryState.WORKS
                else -> CategoryState.DOWN
            }
            val line = result?.let { probeLine(it, language) }
            SiteRow(
                title = probe.title,
                state = state,
                answer = CategoryRows.answer(state, language),
                detail = if (pro && line != null) {
                    // In pro mode, the failure text is included only for failed probes, followed
                    // by the timing. If both are absent the detail is null.
                    listOfNotNull(line.outcome.takeIf { !line.ok }, line.timing)
                        .joinToString(" · ").takeIf(String::isNotEmpty)
                } else null,
            )
        }
    }

    /**
     * These fixed phrases are shared by reasons, speedResult and latencySummary.
     */
    private val OPEN_YES = LocalizedText.of("открываются", "open")
    private val OPEN_PARTLY = LocalizedText.of("открываются частично", "partly open")
    private val OPEN_NO = LocalizedText.of("не открываются", "do not open")
    private val NOT_MEASURED = LocalizedText.of("не замерено", "not measured")
}
