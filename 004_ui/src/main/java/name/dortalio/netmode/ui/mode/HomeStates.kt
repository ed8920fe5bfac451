/*
 * Turns a StatusInput and RegionProfile into the simple and pro home screen states, with all text
 * resolved into one language. Both builders use personal probes if set, otherwise the profile's
 * extra probes, and take their check lines from StatusLines. The pro state adds tier rows, failure
 * chips, connection lines and action labels. Those parts come only from the verdict, so a null
 * verdict gives 0/0 tier rows and zero-count failure chips, not empty lists.
 */
package name.dortalio.netmode.ui.mode

import name.dortalio.netmode.core.model.LocalizedText
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.ProbeOutcome
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.Verdict
import name.dortalio.netmode.ui.components.FailureChip
import name.dortalio.netmode.ui.components.TierRow
import name.dortalio.netmode.ui.screens.HomeProState
import name.dortalio.netmode.ui.screens.HomeSimpleState

/** Builds home screen states from measured data. */
object HomeStates {
    /**
     * Top of the ladder shown in tiersTitle; it is fixed here, not read from the profile's tiers.
     */
    private const val TOP_LEVEL = 5

    // Order in which failure classes are shown.
    private val FAILURE_ORDER = listOf(
        ProbeOutcome.TLS_RESET, ProbeOutcome.DNS_BLOCKED, ProbeOutcome.TIMEOUT,
        ProbeOutcome.CONNECT_REFUSED, ProbeOutcome.UNEXPECTED_RESPONSE, ProbeOutcome.ERROR,
    )

    fun simple(
        input: StatusInput, profile: RegionProfile, language: String,
        clock: (Long) -> String = StatusLines.localClock,
    ): HomeSimpleState {
        // Only null falls back to the profile; an empty personal list stays empty and replaces the
        // extras.
        val probes = input.personalProbes ?: profile.extraProbes
        // Built once so that downSummary describes exactly the rows being shown.
        val cats = CategoryRows.of(input.categories, profile, input.verdict, language, probes)
        return HomeSimpleState(
            mode = input.mode, profile = profile, language = language, checking = input.checking,
            checkLine = StatusLines.checkLine(input.lastCheckedAt, input.verdict, language, clock),
            checkLineShort = StatusLines.checkLineShort(input.lastCheckedAt, input.verdict, language, clock),
            sectionTitle = WORKS_NOW.resolve(language), categories = cats,
            downSummary = CategoryRows.downSummary(cats, language),
        )
    }

    /**
     * Uses the same probe fallback as simple, but gives no short check line and no down summary.
     */
    fun pro(
        input: StatusInput, profile: RegionProfile, language: String, dark: Boolean,
        clock: (Long) -> String = StatusLines.localClock,
    ): HomeProState = HomeProState(
        mode = input.mode, profile = profile, language = language, checking = input.checking,
        checkLine = StatusLines.checkLine(input.lastCheckedAt, input.verdict, language, clock),
        tiersTitle = tiersTitle(input.mode, language),
        tiers = tiers(input.verdict, profile, language, dark),
        failureTitle = FAILURE_TITLE.resolve(language), failures = failures(input.verdict, language),
        categoriesTitle = WORKS_NOW.resolve(language),
        categories = CategoryRows.of(
            input.categories, profile, input.verdict, language,
            input.personalProbes ?: profile.extraProbes,
        ),
        connectionTitle = CONNECTION.resolve(language),
        connection = StatusLines.connectionLines(input.verdict, language),
        actions = ACTIONS.map { it.resolve(language) },
    )

    fun tiersTitle(mode: NetworkMode, language: String): String {
        val base = TIERS.resolve(language)
        // A mode with no ladder level gets the bare title, e.g. "Tiers" rather than "Tiers · level
        // 3 of 5".
        val level = mode.ladderLevel ?: return base
        // Any language other than "ru", in any case, gets the English suffix.
        val ru = language.lowercase() == "ru"
        return if (ru) "$base · уровень $level из $TOP_LEVEL"
        else "$base · level $level of $TOP_LEVEL"
    }

    fun tiers(verdict: Verdict?, profile: RegionProfile, language: String, dark: Boolean): List<TierRow> {
        // If two scores share a tierId, associateBy keeps the last one.
        val scores = verdict?.tierScores.orEmpty().associateBy { it.tierId }
        return profile.tiers
            .filter { (it.mode.ladderLevel ?: 0) > 0 }
            .sortedByDescending { it.mode.ladderLevel }
            .map { tier ->
                val score = scores[tier.id]
                // Tiers with a null or zero level are dropped, and the rest are ordered highest
                // first; levels 1, 3, 2 give rows 3, 2, 1. A tier with no score shows 0 of 0.
                // segmentColor must return a colour for every laddered mode, or the !! throws.
                TierRow(
                    title = ModeVisuals.title(tier.mode, profile, pro = true, language),
                    passed = score?.passed ?: 0,
                    total = score?.total ?: 0,
                    threshold = tier.minSuccessRatio,
                    color = ModeVisuals.segmentColor(tier.mode, profile, pro = true, dark)!!,
                )
            }
    }

    fun failures(verdict: Verdict?, language: String): List<FailureChip> {
        // Only non-success results are counted. An outcome missing from FAILURE_ORDER is counted
        // but gets no chip.
        val counts = verdict?.ladderResults.orEmpty()
            .filterNot { it.outcome.isSuccess }.groupingBy { it.outcome }.eachCount()
        // Chips follow FAILURE_ORDER. Two TIMEOUT failures and nothing else give TLS reset 0, DNS
        // error 0, Timeout 2, TCP refused 0, Unexpected response 0, with no Error chip.
        return FAILURE_ORDER.mapNotNull { outcome ->
            val count = counts[outcome] ?: 0
            // ERROR is hidden when it has no results; the other classes always show.
            if (outcome == ProbeOutcome.ERROR && count == 0) null
            else FailureChip(failureTitle(outcome, language), count, outcome)
        }
    }

    /** User-facing class of a failure — not the raw [ProbeOutcome] enum name. */
    @Suppress("CyclomaticComplexMethod")
    fun failureTitle(outcome: ProbeOutcome, language: String): String = when (outcome) {
        // The when returns a value over the enum with no else branch, so a new ProbeOutcome will
        // not compile until it gets a label here.
        ProbeOutcome.TLS_RESET -> LocalizedText.of("Обрыв TLS", "TLS reset")
        ProbeOutcome.DNS_BLOCKED -> LocalizedText.of("Ошибка DNS", "DNS error")
        ProbeOutcome.TIMEOUT -> LocalizedText.of("Таймаут", "Timeout")
        ProbeOutcome.CONNECT_REFUSED -> LocalizedText.of("Отказ TCP", "TCP refused")
        ProbeOutcome.UNEXPECTED_RESPONSE -> LocalizedText.of("Другой ответ", "Unexpected response")
        ProbeOutcome.ERROR -> LocalizedText.of("Ошибка", "Error")
        ProbeOutcome.REACHABLE -> LocalizedText.of("Отвечает", "Reachable")
        ProbeOutcome.TLS_UNTRUSTED -> LocalizedText.of("Недоверенный сертификат", "Untrusted cert")
    }.resolve(language)

    /**
     * Each label gives the Russian text first and the English text second, and is resolved on
     * every call.
     */
    private val WORKS_NOW = LocalizedText.of("Что работает сейчас", "What works now")
    private val TIERS = LocalizedText.of("Ступени", "Tiers")
    private val FAILURE_TITLE = LocalizedText.of("Вид отказа", "Failure type")
    private val CONNECTION = LocalizedText.of("Подключение", "Connection")
    /**
     * The pro state receives these in this order.
     */
    private val ACTIONS = listOf(
        LocalizedText.of("Тех. проверки", "Tech checks"),
        LocalizedText.of("Замер скорости", "Speed test"),
        LocalizedText.of("Экспорт", "Export"),
    )
}
