/*
 * Turns network events and check verdicts into one-line JSON journal entries, and turns such lines
 * back into models. Each encoder builds its object from small private builders that use short
 * keys, and a mirror "Of" function reads each object back with tolerant accessors, so the key
 * names in each pair must stay in step or older journals stop decoding. Event lines starting with
 * a brace go to the JSON reader, and other event lines go to the pipe-separated reader; check
 * lines are JSON only. JSON decoding runs inside runCatching, so a malformed line yields null
 * instead of throwing.
 */
package name.dortalio.netmode.core.journal

import name.dortalio.netmode.core.json.JsonBuilder
import name.dortalio.netmode.core.json.JsonList
import name.dortalio.netmode.core.json.JsonMap
import name.dortalio.netmode.core.model.CellularInfo
import name.dortalio.netmode.core.model.ConnectionInfo
import name.dortalio.netmode.core.model.EventType
import name.dortalio.netmode.core.model.FailureMechanism
import name.dortalio.netmode.core.model.LinkDetails
import name.dortalio.netmode.core.model.LinkState
import name.dortalio.netmode.core.model.NetEvent
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.ProbeKind
import name.dortalio.netmode.core.model.ProbeOutcome
import name.dortalio.netmode.core.model.ProbeResult
import name.dortalio.netmode.core.model.ProbeSpec
import name.dortalio.netmode.core.model.ProbeTiming
import name.dortalio.netmode.core.model.TierScore
import name.dortalio.netmode.core.model.TransportState
import name.dortalio.netmode.core.model.Verdict
import name.dortalio.netmode.core.model.WifiDetails

/**
 * Encodes and decodes journal lines. Each line this codec writes is one JSON object stamped with
 * `v`; event lines in the older pipe-separated `at|type|value|label` format still decode.
 *
 * Parsing is tolerant — [decodeEvent]/[decodeCheck] return null on a line they cannot read.
 */
object JournalCodec {

    /** Version stamped on every line this codec writes. */
    const val VERSION = 2

    /** The field separator of the legacy pipe-format event lines. */
    private const val LEGACY_SEPARATOR = "|"

    /**
     * Writes v, at, the type id and value with put, and label and conn with putOpt. decodeEvent
     * sends a line to the JSON reader only when it starts with a brace, so this output must keep
     * that shape.
     */
    fun encodeEvent(event: NetEvent): String = JsonBuilder()
        .put("v", VERSION)
        .put("at", event.at)
        .put("type", event.type.id)
        .put("value", event.value)
        .putOpt("label", event.label)
        .putOpt("conn", event.connection?.let(::connection))
        .toString()

    /**
     * The line is trimmed first, so surrounding whitespace or a trailing newline neither hides the
     * leading brace nor reaches the legacy splitter. A blank line gives null without any parse
     * attempt.
     */
    fun decodeEvent(line: String): NetEvent? {
        val text = line.trim()
        if (text.isEmpty()) return null
        return if (text.startsWith("{")) decodeJsonEvent(text) else decodeLegacy(text)
    }

    /**
     * personal is sorted, so the same set always serialises in the same order. standalone becomes
     * null through takeIf when it is empty and is sorted otherwise. radios, tiers and probes are
     * always written with put, even when the lists are empty.
     */
    fun encodeCheck(verdict: Verdict): String = JsonBuilder()
        .put("v", VERSION)
        .put("at", verdict.checkedAt)
        .put("mode", verdict.mode.id)
        .put("profile", verdict.profileId)
        .putOpt("tier", verdict.tierId)
        .put("transport", verdict.transport.id)
        .put("duration", verdict.durationMs)
        .put("anomaly", verdict.ladderAnomaly)
        .putOpt("sim", verdict.simLabel)
        .put("radios", radios(verdict.link))
        .put("tiers", verdict.tierScores.map(::tier))
        .put("probes", verdict.results.map(::probe))
        .put("personal", verdict.personalIds.sorted())
        .putOpt("conn", verdict.connection?.let(::connection))
        .putOpt("mech", verdict.mechanism?.id)
        .putOpt("standalone", verdict.standaloneIds.takeIf { it.isNotEmpty() }?.sorted())
        .toString()

    /**
     * Decoding is forgiving. A missing duration reads as 0, missing radios fall back to
     * LinkState.UNKNOWN, and a tier or probe entry that cannot be read is dropped by mapNotNull
     * without rejecting the whole line. at is read with getLong rather than an opt accessor, and
     * any exception from it or from parsing becomes null through getOrNull.
     */
    fun decodeCheck(line: String): Verdict? = runCatching {
        val json = JsonMap.parse(line.trim())
        // runCatching is inline, so this return leaves decodeCheck itself with null. A line whose
        // mode id is missing or unknown is therefore rejected before any Verdict is built.
        val mode = NetworkMode.fromId(json.optString("mode")) ?: return null
        Verdict(
            mode = mode,
            profileId = json.optString("profile"),
            tierId = json.optStringOrNull("tier"),
            transport = TransportState.fromId(json.optString("transport")),
            checkedAt = json.getLong("at"),
            durationMs = json.optLong("duration", 0L),
            tierScores = json.objects("tiers").mapNotNull(::tierOf),
            results = json.objects("probes").mapNotNull(::probeOf),
            ladderAnomaly = json.optBoolean("anomaly", false),
            link = json.optJSONObject("radios")?.let(::radiosOf) ?: LinkState.UNKNOWN,
            simLabel = json.optStringOrNull("sim"),
            personalIds = json.strings("personal").toSet(),
            connection = json.optJSONObject("conn")?.let(::connectionOf),
            mechanism = FailureMechanism.fromId(json.optStringOrNull("mech")),
            standaloneIds = json.strings("standalone").toSet(),
        )
    }.getOrNull()

    /**
     * Just the `at` of a check line, without rebuilding the whole [Verdict].
     */
    fun checkTime(line: String): Long? =
        runCatching { JsonMap.parse(line.trim()).getLong("at") }.getOrNull()

    /**
     * The event is rejected when the type id is unknown or when value is missing or blank. A label
     * stored on a TRANSPORT event is discarded on read, so both event formats produce the same
     * shape.
     */
    private fun decodeJsonEvent(text: String): NetEvent? = runCatching {
        val json = JsonMap.parse(text)
        val type = EventType.fromId(json.optString("type")) ?: return null
        val value = json.optString("value").takeIf { it.isNotBlank() } ?: return null
        NetEvent(
            at = json.getLong("at"),
            type = type,
            value = value,
            // TRANSPORT events keep no label.
            label = json.optStringOrNull("label")?.takeIf { type != EventType.TRANSPORT },
            connection = json.optJSONObject("conn")?.let(::connectionOf),
        )
    }.getOrNull()

    /**
     * Fields are split on the raw pipe without trimming each part. At least at, type and value
     * must be present, index 3 is an optional label, and any further fields are ignored. For
     * example, "5|x|on" with a known type id x gives at 5, value "on" and no label.
     */
    private fun decodeLegacy(line: String): NetEvent? {
        val parts = line.split(LEGACY_SEPARATOR)
        if (parts.size < 3) return null
        val at = parts[0].toLongOrNull() ?: return null
        val type = EventType.fromId(parts[1]) ?: return null
        val value = parts[2].takeIf { it.isNotBlank() } ?: return null
        return NetEvent(
            at = at,
            type = type,
            value = value,
            label = parts.getOrNull(3)?.takeIf { it.isNotBlank() && type != EventType.TRANSPORT },
        )
    }

    // ---- Connection attribution ---------------------------------------------------------------

    private fun connection(c: ConnectionInfo): JsonBuilder = JsonBuilder()
        .put("transport", c.transport.id)
        .putOpt("under", c.underlying?.id)
        .putOpt("vpnPkg", c.vpnPackage)
        .putOpt("cell", c.cellular?.let(::cellular))
        .putOpt("wifi", c.wifi?.let(::wifi))
        .putOpt("link", c.link?.let(::link))

    /**
     * transport always goes through TransportState.fromId on optString, whether or not the key
     * exists. underlying is converted only when "under" holds non-empty text, and otherwise stays
     * null.
     */
    private fun connectionOf(o: JsonMap) = ConnectionInfo(
        transport = TransportState.fromId(o.optString("transport")),
        underlying = o.optStringOrNull("under")?.let(TransportState::fromId),
        vpnPackage = o.optStringOrNull("vpnPkg"),
        cellular = o.optJSONObject("cell")?.let(::cellularOf),
        wifi = o.optJSONObject("wifi")?.let(::wifiOf),
        link = o.optJSONObject("link")?.let(::linkOf),
    )

    /**
     * Each optional field goes through putOpt under a short key that cellularOf reads back. mcc
     * and mnc are handled as strings on both sides.
     */
    private fun cellular(c: CellularInfo): JsonBuilder = JsonBuilder()
        .putOpt("op", c.operator)
        .putOpt("slot", c.slotIndex)
        .putOpt("sub", c.subscriptionId)
        .putOpt("radio", c.radio)
        .putOpt("dbm", c.signalDbm)
        .putOpt("level", c.signalLevel)
        .putOpt("mcc", c.mcc)
        .putOpt("mnc", c.mnc)
        .putOpt("roaming", c.roaming)

    /**
     * Every field is nullable here, so an empty "cell" object rebuilds a CellularInfo with all
     * fields null.
     */
    private fun cellularOf(o: JsonMap) = CellularInfo(
        operator = o.optStringOrNull("op"),
        slotIndex = o.optIntOrNull("slot"),
        subscriptionId = o.optIntOrNull("sub"),
        radio = o.optStringOrNull("radio"),
        signalDbm = o.optIntOrNull("dbm"),
        signalLevel = o.optIntOrNull("level"),
        mcc = o.optStringOrNull("mcc"),
        mnc = o.optStringOrNull("mnc"),
        roaming = o.optBooleanOrNull("roaming"),
    )

    /**
     * The keys freq, std, speed and rssi must match those read in wifiOf.
     */
    private fun wifi(w: WifiDetails): JsonBuilder = JsonBuilder()
        .putOpt("freq", w.frequencyMhz)
        .putOpt("std", w.standard)
        .putOpt("speed", w.linkSpeedMbps)
        .putOpt("rssi", w.rssiDbm)

    private fun wifiOf(o: JsonMap) = WifiDetails(
        frequencyMhz = o.optIntOrNull("freq"),
        standard = o.optIntOrNull("std"),
        linkSpeedMbps = o.optIntOrNull("speed"),
        rssiDbm = o.optIntOrNull("rssi"),
    )

    /**
     * addr and dns are always written with put, while the remaining fields use putOpt.
     */
    private fun link(l: LinkDetails): JsonBuilder = JsonBuilder()
        .putOpt("if", l.interfaceName)
        .put("addr", l.addresses)
        .put("dns", l.dnsServers)
        .putOpt("pdns", l.privateDns)
        .putOpt("mtu", l.mtu)
        .putOpt("validated", l.validated)
        .putOpt("captive", l.captivePortal)
        .putOpt("metered", l.metered)
        .putOpt("down", l.downKbps)
        .putOpt("up", l.upKbps)

    /**
     * strings() drops empty entries, so an address list that held an empty string reads back
     * shorter.
     */
    private fun linkOf(o: JsonMap) = LinkDetails(
        interfaceName = o.optStringOrNull("if"),
        addresses = o.strings("addr"),
        dnsServers = o.strings("dns"),
        privateDns = o.optStringOrNull("pdns"),
        mtu = o.optIntOrNull("mtu"),
        validated = o.optBooleanOrNull("validated"),
        captivePortal = o.optBooleanOrNull("captive"),
        metered = o.optBooleanOrNull("metered"),
        downKbps = o.optIntOrNull("down"),
        upKbps = o.optIntOrNull("up"),
    )

    /**
     * airplane is always written, while wifi and data go through putOpt, so radiosOf can tell a
     * missing value apart from false.
     */
    private fun radios(l: LinkState) = JsonBuilder()
        .put("airplane", l.airplaneMode)
        .putOpt("wifi", l.wifiEnabled)
        .putOpt("data", l.dataEnabled)

    /**
     * A missing airplane key reads as false, while a missing wifi or data key stays null.
     */
    private fun radiosOf(o: JsonMap) = LinkState(
        airplaneMode = o.optBoolean("airplane", false),
        wifiEnabled = o.optBooleanOrNull("wifi"),
        dataEnabled = o.optBooleanOrNull("data"),
    )

    // ---- Verdict pieces -----------------------------------------------------------------------

    private fun tier(t: TierScore): JsonBuilder = JsonBuilder()
        .put("id", t.tierId)
        .put("mode", t.mode.id)
        .put("title", t.title)
        .put("passed", t.passed)
        .put("total", t.total)
        .put("min", t.minSuccessRatio)

    /**
     * A tier with an unknown mode is dropped. passed and total default to 0, and min defaults to
     * 0.5.
     */
    private fun tierOf(o: JsonMap): TierScore? {
        val mode = NetworkMode.fromId(o.optString("mode")) ?: return null
        return TierScore(
            tierId = o.optString("id"),
            mode = mode,
            title = o.optString("title"),
            passed = o.optInt("passed", 0),
            total = o.optInt("total", 0),
            minSuccessRatio = o.optDouble("min", 0.5),
        )
    }

    /**
     * The three timing parts are flattened into top-level keys. probeOf regroups them into one
     * ProbeTiming.
     */
    private fun probe(r: ProbeResult): JsonBuilder = JsonBuilder()
        .put("id", r.spec.id)
        .put("title", r.spec.title)
        .put("target", r.spec.target)
        .put("kind", r.spec.kind.id)
        .put("outcome", r.outcome.id)
        .putOpt("status", r.httpStatus)
        .put("ms", r.latencyMs)
        .putOpt("detail", r.detail)
        .putOpt("tls", r.tlsVersion)
        .putOpt("dnsMs", r.timing?.dnsMs)
        .putOpt("connMs", r.timing?.connectMs)
        .putOpt("respMs", r.timing?.responseMs)

    private fun probeOf(o: JsonMap): ProbeResult? {
        // The outcome is matched by comparing ids across all ProbeOutcome entries. A missing or
        // unknown outcome drops the probe, because decodeCheck maps with mapNotNull.
        val outcome = ProbeOutcome.entries.firstOrNull { it.id == o.optString("outcome") } ?: return null
        val timing = ProbeTiming(
            dnsMs = o.optLongOrNull("dnsMs"),
            connectMs = o.optLongOrNull("connMs"),
            responseMs = o.optLongOrNull("respMs"),
        ).takeIf { it.dnsMs != null || it.connectMs != null || it.responseMs != null }
        return ProbeResult(
            spec = ProbeSpec(
                id = o.optString("id"),
                title = o.optString("title"),
                target = o.optString("target"),
                // A missing or unknown kind reads as HTTPS.
                kind = ProbeKind.fromId(o.optString("kind")) ?: ProbeKind.HTTPS,
            ),
            outcome = outcome,
            httpStatus = o.optIntOrNull("status"),
            latencyMs = o.optLong("ms", 0L),
            detail = o.optStringOrNull("detail"),
            timing = timing,
            tlsVersion = o.optStringOrNull("tls"),
        )
    }

    // ---- Tolerant JsonMap accessors -----------------------------------------------------------

    private fun JsonMap.objects(key: String): List<JsonMap> {
        // A missing array gives an empty list, and positions whose entry is not an object are
        // skipped.
        val array: JsonList = optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull(array::optJSONObject)
    }

    private fun JsonMap.strings(key: String): List<String> {
        val array = optJSONArray(key) ?: return emptyList()
        // Empty strings are dropped, which also removes entries that optString cannot read as
        // text.
        return (0 until array.length()).mapNotNull { index ->
            array.optString(index).takeIf { it.isNotEmpty() }
        }
    }

    // A missing or null key reads as null rather than as the type's default value.
    private fun JsonMap.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

    /**
     * The 0 is only the fallback handed to optInt for a key that is present and not null. A
     * missing or null key still gives null.
     */
    private fun JsonMap.optIntOrNull(key: String): Int? =
        if (has(key) && !isNull(key)) optInt(key, 0) else null

    /**
     * Uses the same presence check as optIntOrNull, with 0L as the fallback for a present key.
     */
    private fun JsonMap.optLongOrNull(key: String): Long? =
        if (has(key) && !isNull(key)) optLong(key, 0L) else null

    /**
     * false is only the fallback for a present, non-null key that optBoolean cannot read. An
     * absent key stays null, which keeps the unknown state.
     */
    private fun JsonMap.optBooleanOrNull(key: String): Boolean? =
        if (has(key) && !isNull(key)) optBoolean(key, false) else null
}
