package name.dortalio.netmode.ui.mode

import name.dortalio.netmode.core.model.EventType
import name.dortalio.netmode.core.model.LocalizedText
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.TransportState
import name.dortalio.netmode.core.model.NetEvent
import name.dortalio.netmode.ui.screens.JournalProRow
import name.dortalio.netmode.ui.screens.JournalRow

/**
 * Derivation of journal rows for both UI variants, newest first.
 */
object JournalStates {

    /** Pro filter chips in display order; [null] is "All". */
    val FILTERS: List<EventType?> = listOf(null, EventType.MODE, EventType.TRANSPORT, EventType.SIM)

    /**
     * Keep this order in step with FILTERS, because a chip's label is read by the same index as
     * its filter.
     */
    fun filterLabels(language: String): List<String> = listOf(
        LocalizedText.of(ru = "Все", en = "All"),
        LocalizedText.of(ru = "Режим", en = "Mode"),
        LocalizedText.of(ru = "Подключение", en = "Connection"),
        LocalizedText.of(ru = "SIM", en = "SIM"),
    ).map { it.resolve(language) }

    /** Simple view: recorded mode changes as {mode, "<time> · <network>"}, newest first. */
    fun simple(events: List<NetEvent>, now: Long, language: String): List<JournalRow> =
        events
            .filter { it.type == EventType.MODE && it.mode != null }
            .sortedByDescending { it.at }
            .map {
                // Only the recorded connection is used here. When it yields null, listOfNotNull
                // drops it and the subtitle is just the time.
                val network = StatusLines.network(
                    connection = it.connection,
                    transport = null,
                    simLabel = null,
                    language = language,
                    withRadio = true,
                )
                // The filter above kept only events with a non-null mode, so this !! cannot throw.
                JournalRow(
                    mode = it.mode!!,
                    subtitle = listOfNotNull(StatusLines.eventTime(it.at, now, language), network).joinToString(" · "),
                )
            }

    /** Pro view: recorded events matching the filter as {time, mode, title, detail}, newest first. */
    fun pro(
        events: List<NetEvent>,
        filter: EventType?,
        profile: RegionProfile,
        language: String,
    ): List<JournalProRow> =
        events
            .filter { filter == null || it.type == filter }
            .sortedByDescending { it.at }
            .map {
                // detail is null rather than "" when there is neither a network nor a VPN part.
                JournalProRow(
                    at = it.at,
                    mode = it.mode,
                    time = StatusLines.proStamp(it.at),
                    title = title(it, profile, language),
                    detail = listOfNotNull(
                        StatusLines.network(it.connection, null, it.label, language, withRadio = true),
                        "VPN".takeIf { _ -> it.connection?.vpn == true },
                    ).joinToString(" · ").ifEmpty { null },
                )
            }

    /**
     * This when has no else, so a new EventType needs its own branch here.
     */
    fun title(event: NetEvent, profile: RegionProfile, language: String): String = when (event.type) {
        // When the event has no mode, the raw value is shown instead.
        EventType.MODE -> event.mode?.let { mode -> ModeVisuals.title(mode, profile, pro = true, language = language) } ?: event.value
        EventType.TRANSPORT -> {
            val transport = TransportState.fromId(event.value)
            // The label goes in as simLabel, so it appears in the title. A null network becomes
            // "VPN" for the VPN transport and "no network" otherwise.
            val network = StatusLines.network(null, transport, event.label, language, withRadio = false)
                ?: if (transport == TransportState.VPN) "VPN" else NO_NETWORK.resolve(language)
            "${CONNECTION.resolve(language)}: $network"
        }
        EventType.SIM -> "SIM: ${event.label ?: event.value}"
    }

    /** "N of M" / "N из M" page indicator label. */
    fun pageLabel(page: Int, pages: Int, language: String): String =
        if (language.lowercase() == "ru") "$page из $pages" else "$page of $pages"

    private val CONNECTION = LocalizedText.of(ru = "Подключение", en = "Connection")
    private val NO_NETWORK = LocalizedText.of(ru = "нет сети", en = "no network")
}
