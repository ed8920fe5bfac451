package name.dortalio.netmode.core.classify

import name.dortalio.netmode.core.model.EventType
import name.dortalio.netmode.core.model.ModeSpan
import name.dortalio.netmode.core.model.NetEvent
import name.dortalio.netmode.core.model.NetworkMode

/** Aggregates a mode history into per-mode time totals. */
object EventStats {

    /** Connection/failure states, in the order they are reported by [grouped]. */
    private val CONNECTION_ORDER = listOf(
        NetworkMode.NO_NETWORK,
        NetworkMode.RADIOS_OFF,
        NetworkMode.AIRPLANE,
        NetworkMode.CAPTIVE_PORTAL,
        NetworkMode.CHECKING,
        NetworkMode.UNKNOWN,
    )

    /**
     * Build contiguous spans over [from, to] from the event history. [profileId] restricts the result
     * to one profile's own time (events carry their profile via [profileOf]; `null` ⇒ all profiles).
     */
    fun spans(
        events: List<NetEvent>,
        from: Long,
        to: Long,
        profileId: String? = null,
        profileOf: (NetEvent) -> String? = { null },
    ): List<ModeSpan> {
        if (to <= from) return emptyList()
        val modeEvents = events.filter { it.type == EventType.MODE && it.mode != null }
        if (modeEvents.isEmpty()) return emptyList()

        val spans = mutableListOf<ModeSpan>()
        var currentMode: NetworkMode? = null
        var currentProfile: String? = null
        var spanStart = from
        // Mode in effect at the window start (last event at or before `from`).
        for (event in modeEvents) {
            val mode = event.mode!!
            // Assumes events are in ascending `at` order, so the last event at or before `from`
            // sets the starting mode. If no event does, time before the first later event stays
            // uncovered.
            if (event.at <= from) {
                currentMode = mode
                currentProfile = profileOf(event)
            } else if (event.at < to) {
                // The span ending here belongs to the profile of the event that opened it, so
                // check before that profile is replaced.
                if (profileId == null || currentProfile == profileId) {
                    currentMode?.let { spans += ModeSpan(it, spanStart, event.at) }
                }
                currentMode = mode
                currentProfile = profileOf(event)
                spanStart = event.at
            }
        }
        if (profileId == null || currentProfile == profileId) {
            currentMode?.let { spans += ModeSpan(it, spanStart, to) }
        }
        // Drops zero-length spans, such as those from two events with the same `at`.
        return spans.filter { it.durationMs > 0 }
    }

    /** Total ms per mode, descending. */
    fun totals(spans: List<ModeSpan>): List<Pair<NetworkMode, Long>> =
        spans.groupBy { it.mode }
            .map { (mode, list) -> mode to list.sumOf { it.durationMs } }
            .sortedByDescending { it.second }

    /** Share per mode (0..1) of total window time, descending. */
    fun shares(spans: List<ModeSpan>): List<Pair<NetworkMode, Double>> {
        val total = spans.sumOf { it.durationMs }
        // Avoids division by zero when there are no spans.
        if (total <= 0) return emptyList()
        // For example, 30000 ms and 10000 ms give shares of 0.75 and 0.25.
        return totals(spans).map { (mode, ms) -> mode to ms.toDouble() / total }
    }

    /**
     * Split [shares] into two report buckets: the access ladder — every mode with a ladder level,
     * highest level first, with 0 for modes absent from [shares] — and the connection states that
     * occur in [shares], in [CONNECTION_ORDER] order.
     */
    fun grouped(shares: List<Pair<NetworkMode, Double>>): GroupedShares {
        // Without data, the ladder is left empty rather than filled with zero rows.
        if (shares.isEmpty()) return GroupedShares(emptyList(), emptyList())
        val byMode = shares.toMap()
        val access = NetworkMode.entries
            .filter { it.ladderLevel != null }
            .sortedByDescending { it.ladderLevel }
            .map { it to (byMode[it] ?: 0.0) }
        // Modes that are neither on the ladder nor listed here appear in neither bucket.
        val connection = CONNECTION_ORDER.mapNotNull { mode -> byMode[mode]?.let { mode to it } }
        return GroupedShares(access, connection)
    }
}
