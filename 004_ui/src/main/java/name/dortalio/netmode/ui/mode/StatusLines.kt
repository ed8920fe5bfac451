/*
 * Turns a Verdict's connection data and epoch-millisecond times into display strings for status
 * lines, history rows and the Pro network block. Time formatters cut fixed character ranges out of
 * formatLocalStamp output, so they depend on its layout. Network labels come from the
 * five-argument network, which reads connection.carrierTransport before the verdict's transport;
 * checkLine, checkLineShort, connectionSummary and the fallback branch of connectionLines build on
 * it. Parts are gathered with listOfNotNull and joined with SEP, so missing pieces drop out
 * without leaving doubled separators. The object holds no mutable state.
 */
package name.dortalio.netmode.ui.mode

import java.util.Locale
import name.dortalio.netmode.core.formatLocalStamp
import name.dortalio.netmode.core.model.ConnectionInfo
import name.dortalio.netmode.core.model.LocalizedText
import name.dortalio.netmode.core.model.TransportState
import name.dortalio.netmode.core.model.Verdict

/**
 * Pure formatters for status text.
 *
 * Stamps come from [formatLocalStamp] (`yyyy-MM-ddTHH:mm:ss…`) and are read by
 * fixed substring positions; they are rendered in the device's local timezone.
 */
object StatusLines {

    // ───── Timestamps ───────────────────────────────────────────────────────

    /** Device-local stamp → its `HH:mm` part (substring heuristic). */
    val localClock: (Long) -> String = { at -> formatLocalStamp(at).substring(11, 16) }

    /**
     * Spaced middle-dot separator between the parts of every multi-part line.
     */
    private const val SEP = " \u00b7 "
    /**
     * One day in milliseconds; eventTime subtracts it from now to get yesterday's local date.
     */
    private const val DAY_MS = 86_400_000L
    private val YESTERDAY = LocalizedText.of("вчера", "yesterday")

    /**
     * Indexed by month number minus one, so month 5 reads entry 4; a month outside 1..12 would
     * throw.
     */
    private val MONTHS_RU = listOf(
        "янв.", "февр.", "марта", "апр.", "мая", "июня",
        "июля", "авг.", "сент.", "окт.", "нояб.", "дек.",
    )
    private val MONTHS_EN = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    /**
     * Not localized; checkLine appends it only when isVpn is true.
     */
    private const val VPN = "VPN"

    private val CHECKED_AT = LocalizedText.of("Проверено в", "Checked at")
    private val MOBILE = LocalizedText.of("Мобильная сеть", "Mobile network")
    private val WIRED = LocalizedText.of("Кабель", "Wired")
    private val UNKNOWN_NETWORK = LocalizedText.of("Сеть не определена", "Unknown network")
    private val VPN_ON = LocalizedText.of("VPN включён", "VPN on")
    private val VPN_OFF = LocalizedText.of("VPN выключен", "VPN off")
    private val VPN_ON_SHORT = LocalizedText.of("включён", "on")
    private val VPN_OFF_SHORT = LocalizedText.of("выключен", "off")
    private val NET = LocalizedText.of("Сеть", "Network")

    /** Check line: "Checked at 12:00 · Operator LTE · VPN". */
    fun checkLine(
        checkedAt: Long,
        verdict: Verdict?,
        language: String,
        clock: (Long) -> String = localClock,
    ): String? {
        // A zero or negative time means no check is recorded, so no line is shown.
        if (checkedAt <= 0) return null
        // Null parts (no verdict, an undeterminable network, no VPN) are dropped, so a check
        // without a verdict gives just "Checked at 12:00".
        val parts = listOfNotNull(
            "${CHECKED_AT.resolve(language)} ${clock(checkedAt)}",
            network(verdict, language, withRadio = true),
            VPN.takeIf { isVpn(verdict) },
        )
        return parts.joinToString(SEP)
    }

    /** Compact check line: "12:00 · Operator". */
    fun checkLineShort(
        checkedAt: Long,
        verdict: Verdict?,
        language: String,
        clock: (Long) -> String = localClock,
    ): String? {
        if (checkedAt <= 0) return null
        // Unlike checkLine, this has no radio generation and no VPN marker.
        val parts = listOfNotNull(clock(checkedAt), network(verdict, language, withRadio = false))
        return parts.joinToString(SEP)
    }

    /**
     * Null when verdict is null; otherwise delegates with the verdict's connection, transport and
     * SIM label.
     */
    fun network(verdict: Verdict?, language: String, withRadio: Boolean): String? =
        verdict?.let { network(it.connection, it.transport, it.simLabel, language, withRadio) }

    /**
     * Transport-aware network label: cellular → operator (plus radio generation when
     * [withRadio]); Wi-Fi → "Wi-Fi"; wired → localized label; Bluetooth → "Bluetooth";
     * null if not determinable.
     */
    fun network(
        connection: ConnectionInfo?,
        transport: TransportState?,
        simLabel: String?,
        language: String,
        withRadio: Boolean,
    ): String? = when (connection?.carrierTransport ?: transport) {
        // The connection's carrierTransport wins over the reported transport, so a VPN transport
        // with a cellular carrier still shows the operator.
        TransportState.CELLULAR -> {
            val cell = connection?.cellular
            // The operator from the cell info comes first, and the SIM label is the fallback.
            val carrier = cell?.operator ?: simLabel
            val radio = if (withRadio) generation(cell?.radio) else null
            // Operator "Op" with radio "LTE-A (23)" gives "Op LTE-A"; with neither carrier nor
            // radio the join is empty and the localized mobile label is used.
            listOfNotNull(carrier, radio).joinToString(" ").ifEmpty { MOBILE.resolve(language) }
        }
        TransportState.WIFI -> "Wi-Fi"
        TransportState.ETHERNET, TransportState.USB -> WIRED.resolve(language)
        TransportState.BLUETOOTH -> "Bluetooth"
        // A null result lets callers drop the part or substitute their own fallback.
        TransportState.VPN, TransportState.NONE, TransportState.OTHER, null -> null
    }

    /**
     * History-row event time: today → device-local `HH:mm`; yesterday → "вчера HH:mm"
     * (RU) / "yesterday HH:mm" (EN); otherwise "DD Мес HH:mm" (RU) / "Mes DD HH:mm" (EN).
     */
    fun eventTime(at: Long, now: Long, language: String): String {
        val stamp = formatLocalStamp(at)
        val hhmm = stamp.substring(11, 16)
        val eventDay = stamp.substring(0, 10)
        // Days are compared as local date strings, so "today" follows the device's calendar day,
        // not the last 24 hours.
        val today = formatLocalStamp(now).substring(0, 10)
        if (eventDay == today) return hhmm
        // Yesterday is whatever local date lies one DAY_MS before now.
        val yesterday = formatLocalStamp(now - DAY_MS).substring(0, 10)
        return if (eventDay == yesterday) "${YESTERDAY.resolve(language)} $hhmm" else "${date(stamp, language)} $hhmm"
    }

    /** `2026-05-20T12:00:00` → "20 мая" (RU) / "May 20" (EN). */
    fun date(stamp: String, language: String): String {
        // toInt drops leading zeros, so "05" becomes month 5 and day "09" is shown as 9.
        val month = stamp.substring(5, 7).toInt()
        val day = stamp.substring(8, 10).toInt()
        // Any language other than "ru", in any case, gets the English order.
        return if (language.lowercase(Locale.ROOT) == "ru") {
            "$day ${MONTHS_RU[month - 1]}"
        } else {
            "${MONTHS_EN[month - 1]} $day"
        }
    }

    /** Compact stamp for Pro metrics: "21.07 14:32:05". */
    fun proStamp(at: Long): String {
        val s = formatLocalStamp(at)
        // Characters 11..19 give the time with seconds; day and month are swapped into day.month
        // order.
        return "${s.substring(8, 10)}.${s.substring(5, 7)} ${s.substring(11, 19)}"
    }

    /** Compact connection summary: "Operator · LTE · VPN off" / "Wi-Fi · VPN on". */
    fun connectionSummary(verdict: Verdict?, language: String): String {
        val connection = verdict?.connection
        // Uses the same transport precedence as network().
        val carrier = connection?.carrierTransport ?: verdict?.transport
        val net = if (carrier == TransportState.CELLULAR) {
            // Unlike network(), the mobile label is used whenever the operator and SIM label are
            // missing, even with a radio present: no operator with "NR NSA" gives "Mobile network
            // · NR".
            val operator = connection?.cellular?.operator ?: verdict?.simLabel ?: MOBILE.resolve(language)
            listOfNotNull(operator, generation(connection?.cellular?.radio))
        } else {
            // Non-cellular transports give one element, falling back to the unknown-network label.
            listOf(network(verdict, language, withRadio = false) ?: UNKNOWN_NETWORK.resolve(language))
        }
        val vpn = (if (isVpn(verdict)) VPN_ON else VPN_OFF).resolve(language)
        // The VPN state always comes last, whether on or off.
        return (net + vpn).joinToString(SEP)
    }

    /** "LTE-A (23)" → "LTE-A". */
    fun generation(radio: String?): String? = radio?.substringBefore(' ')?.takeIf { it.isNotBlank() }

    /**
     * When a connection exists, its vpn flag decides even if the transport is VPN; a VPN transport
     * only counts without connection data.
     */
    private fun isVpn(verdict: Verdict?): Boolean =
        verdict?.connection?.vpn ?: (verdict?.transport == TransportState.VPN)

    // ───── Pro: network details ─────────────────────────────────────────────

    /**
     * Structured rows for the Pro network block. Without connection data only the
     * "VPN" row is returned, on when the transport is VPN.
     */
    fun connectionLines(verdict: Verdict?, language: String): List<Pair<String, String>> {
        // Past this line verdict is non-null, since its connection was found.
        val connection = verdict?.connection ?: return listOf("VPN" to (if (isVpn(verdict)) VPN_ON_SHORT else VPN_OFF_SHORT).resolve(language))
        // This flag only picks unit and IPv6 wording; other labels go through LocalizedText.
        val ru = language.lowercase(Locale.ROOT) == "ru"
        val net = when (connection.carrierTransport) {
            // Operator "Op", radio "NR NSA" and slotIndex 0 give "Op · NR (NSA) · SIM 1"; the slot
            // is zero-based, hence the +1. Missing cellular details fall back to the mobile label.
            TransportState.CELLULAR -> connection.cellular?.let { cell ->
                val operator = cell.operator ?: verdict.simLabel
                listOfNotNull(
                    operator,
                    cell.radio?.let { radio ->
                        val gen = generation(radio)
                        // Text after the first space becomes the qualifier, e.g. "NR NSA" → "NR
                        // (NSA)" and "LTE-A (23)" stays "LTE-A (23)"; with no space substringAfter
                        // returns "", so plain "LTE" gets no parentheses.
                        val qualifier = radio.substringAfter(' ', "").removeSurrounding("(", ")").takeIf(String::isNotBlank)
                        "$gen${qualifier?.let { q -> " ($q)" }.orEmpty()}"
                    },
                    cell.slotIndex?.let { slot -> "SIM ${slot + 1}" },
                ).joinToString(SEP)
            } ?: MOBILE.resolve(language)
            // The band gets a GHz suffix and the standard is prefixed with "Wi-Fi"; missing Wi-Fi
            // details leave plain "Wi-Fi".
            TransportState.WIFI -> connection.wifi?.let { wifi ->
                listOfNotNull(
                    "Wi-Fi",
                    wifi.band?.let { band -> if (ru) "$band ГГц" else "$band GHz" },
                    wifi.standard?.let { std -> "Wi-Fi $std" },
                ).joinToString(SEP)
            } ?: "Wi-Fi"
            else -> network(verdict, language, withRadio = true) ?: UNKNOWN_NETWORK.resolve(language)
        }
        // Without link data there are no IP, DNS or MTU rows.
        val link = connection.link
        // Any address containing ':' counts as IPv6; the first address without one is shown as
        // IPv4.
        val ipv4 = link?.addresses?.firstOrNull { address -> ':' !in address }
        val hasV6 = link?.addresses?.any { address -> ':' in address } == true
        // Only the presence of IPv6 is reported: v6 addresses alone give "IPv6", and no addresses
        // at all give "no IPv6".
        val ip = listOfNotNull(ipv4, if (hasV6) "IPv6" else if (ru) "IPv6 нет" else "no IPv6").joinToString(SEP)
        val dns = link?.let {
            // Shows the first DNS server and the private DNS value; the row is dropped when both
            // are absent.
            listOfNotNull(it.dnsServers.firstOrNull(), it.privateDns).joinToString(SEP).takeIf(String::isNotEmpty)
        }
        val vpn = if (connection.vpn) {
            // The VPN package, when known, follows the "on" text.
            listOfNotNull(VPN_ON_SHORT.resolve(language), connection.vpnPackage).joinToString(SEP)
        } else {
            VPN_OFF_SHORT.resolve(language)
        }
        // Rows keep a fixed order (network, IP, DNS, MTU, VPN); optional rows that are null
        // disappear.
        return listOfNotNull(
            NET.resolve(language) to net,
            link?.let { "IP" to ip },
            dns?.let { "DNS" to it },
            link?.mtu?.let { "MTU" to it.toString() },
            "VPN" to vpn,
        )
    }
}
