package name.dortalio.netmode.ui.mode

import name.dortalio.netmode.core.formatLocalStamp
import name.dortalio.netmode.core.model.ModeSpan
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.SimpleStateId
import name.dortalio.netmode.ui.screens.TierLane
import name.dortalio.netmode.ui.screens.TimelineSpan

/**
 * Pure math behind the simplified Stats screen.
 */
object StatsStates {

    /** Fraction (0..1) of the total span time spent in each simple state. */
    fun shares(spans: List<ModeSpan>, profile: RegionProfile): Map<SimpleStateId, Float> {
        val total = spans.sumOf { it.durationMs }
        // Spans whose mode has no simple state count toward the total but get no key, so shares
        // can sum below 1.
        if (total <= 0) return emptyMap()
        return spans.groupBy { profile.simpleStateOf(it.mode)?.id }
            .filterKeys { it != null }
            .mapValues { (_, list) -> list.sumOf { it.durationMs }.toFloat() / total }
            .mapKeys { it.key!! }
    }

    /** Timeline strip spans as window fractions, colored by simple state. */
    fun timeline(spans: List<ModeSpan>, from: Long, to: Long, profile: RegionProfile): List<TimelineSpan> {
        val len = (to - from).takeIf { it > 0 } ?: return emptyList()
        return spans.map {
            TimelineSpan(
                state = profile.simpleStateOf(it.mode)?.id,
                from = ((it.from - from).toFloat() / len).coerceIn(0f, 1f),
                to = ((it.to - from).toFloat() / len).coerceIn(0f, 1f),
            )
        }
    }

    /** Detail lanes: span fractions and time share per concrete network type. */
    fun lanes(spans: List<ModeSpan>, from: Long, to: Long): List<TierLane> {
        // An empty window still yields every lane, with a length of 1 to avoid dividing by zero.
        val len = (to - from).takeIf { it > 0 } ?: 1L
        val total = spans.sumOf { it.durationMs }.takeIf { it > 0 }
        return NetworkMode.entries
            .filter { it.ladderLevel != null }
            .sortedByDescending { it.ladderLevel }
            .map { mode ->
                val own = spans.filter { it.mode == mode }
                TierLane(
                    mode = mode,
                    spans = own.map {
                        ((it.from - from).toFloat() / len).coerceIn(0f, 1f) to
                            ((it.to - from).toFloat() / len).coerceIn(0f, 1f)
                    },
                    share = total?.let { own.sumOf { s -> s.durationMs }.toFloat() / it } ?: 0f,
                )
            }
    }

    /**
     * One-line interpretation focused on the restrictive simple states:
     * "2G — about 15 % of the time, mostly 19 to 2"; when neither restricted
     * nor no-connection time was seen, only the dominant state's share is given.
     */
    fun summary(spans: List<ModeSpan>, profile: RegionProfile, language: String,
                hourOf: (Long) -> Int = ::localHour): String? {
        val shares = shares(spans, profile)
        if (shares.isEmpty()) return null
        // RESTRICTED comes first, so it wins a tie with NONE.
        val restrictive = listOf(SimpleStateId.RESTRICTED, SimpleStateId.NONE)
            .filter { (shares[it] ?: 0f) > 0f }
            .maxByOrNull { shares[it] ?: 0f }
        val focus = restrictive ?: shares.maxBy { it.value }.key
        val state = profile.simpleStates.firstOrNull { it.id == focus } ?: return null
        val title = ModeVisuals.shortTitle(state.modes.last(), profile, language)
        // The percentage is truncated, so 0.159 becomes 15.
        val pct = ((shares[focus] ?: 0f) * 100).toInt()
        val ru = language.lowercase() == "ru"
        val head = if (ru) "$title — примерно $pct % времени" else "$title — about $pct % of the time"
        if (restrictive == null) return head
        val window = peakHours(
            spans.filter { profile.simpleStateOf(it.mode)?.id == focus },
            hourOf,
        ) ?: return head
        return head + if (ru) ", чаще всего с ${window.first} до ${window.second}"
        else ", mostly ${window.first} to ${window.second}"
    }

    /**
     * The longest contiguous (wrapping) run of hours where the focus state
     * takes at least half the busiest hour's time. A near-uniform distribution
     * has no peak worth naming (return null), and the window is capped so it
     * can never read as “almost all day”.
     */
    fun peakHours(spans: List<ModeSpan>, hourOf: (Long) -> Int): Pair<Int, Int>? {
        val msPerHour = LongArray(HOURS)
        for (span in spans) {
            var ts = span.from
            while (ts < span.to) {
                // Each slice stops at the next quarter hour, so a span crossing local hour
                // boundaries is split across buckets in any zone (offsets are whole quarter hours).
                val quarterEnd = (ts / QUARTER_MS + 1) * QUARTER_MS
                val slice = minOf(span.to, quarterEnd) - ts
                msPerHour[hourOf(ts)] += slice
                ts += slice
            }
        }
        val max = msPerHour.max().takeIf { it > 0 } ?: return null
        // An hour is hot when it holds at least half the busiest hour's time: with a 40-minute
        // peak, a 20-minute hour still counts.
        val hot = BooleanArray(HOURS) { msPerHour[it] * 2 >= max }
        // When every hour is hot, no peak is worth naming.
        if (hot.all { it }) return null
        var best = 0 to 0
        var run = -1
        // A run is tracked from its first index, and `best` holds a start and an exclusive end in
        // this 0..47 range.
        for (i in 0 until 48) { // unroll over midnight for wrap-around runs
            if (hot[i % HOURS]) {
                if (run < 0) run = i
                // The strict comparison keeps the earliest of equally long runs.
                if (i - run + 1 > best.second - best.first) best = run to i + 1
            } else run = -1
        }
        // The length is capped at 23 so the start and end hours never coincide; a best of 20 to 26
        // returns 20 to 2.
        val capped = minOf(best.second - best.first, HOURS - 1)
        return (best.first % HOURS) to ((best.first + capped) % HOURS)
    }

    /** 24h window tick labels. */
    val DAY_TICKS = listOf("0", "6", "12", "18", "24")

    /** 7d window day-of-month ticks based on device-local date of the window end. */
    fun weekTicks(to: Long): List<String> = (6 downTo 0).map { back ->
        val stamp = formatLocalStamp(to - back * DAY_MS) // yyyy-MM-dd
        // The day digits of yyyy-MM-dd lose their leading zero, so "05" becomes "5".
        stamp.substring(8, 10).trimStart('0')
    }

    private const val HOURS = 24
    private const val HOUR_MS = 3_600_000L
    private const val QUARTER_MS = HOUR_MS / 4
    private const val DAY_MS = 86_400_000L

    // Device-local hour read from the formatted local stamp; swappable via
    // [hourOf] in tests.
    private fun localHour(at: Long): Int = formatLocalStamp(at).substring(11, 13).toInt()
}
