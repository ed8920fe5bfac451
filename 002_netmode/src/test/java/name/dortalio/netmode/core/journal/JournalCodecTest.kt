/*
 * Round-trips journal lines through JournalCodec. Events and check verdicts are written as single
 * JSON lines carrying a version field, and the decoder also reads the older pipe-separated event
 * form. Decoding is lenient: a line missing required fields or with an unknown type or mode gives
 * null, while unreadable parts inside an otherwise valid check are dropped or defaulted.
 */
package name.dortalio.netmode.core.journal

import kotlin.test.*
import name.dortalio.netmode.core.model.*

class JournalCodecTest {
    // Connection with every nested detail filled in, so the round trip covers all of its fields.
    private val connection = ConnectionInfo(
        TransportState.VPN, TransportState.CELLULAR, "vpn.app",
        CellularInfo("MTS", 0, 3, "LTE", -95, 3, "250", "01", false),
        WifiDetails(5180, 6, 866, -60),
        LinkDetails("wlan0", listOf("10.0.0.2"), listOf("10.0.0.1"), "dns.example", 1500, true, false, true, 1000, 500),
    )

    @Test fun `events and checks round trip`() {
        val event = NetEvent(1_700_000_000_000, EventType.MODE, "national", "Дом", connection)
        val line = JournalCodec.encodeEvent(event)
        // The line opens with version 2, then time, lowercase type, value and label, followed by
        // the connection object.
        assertEquals(true, line.startsWith("""{"v":2,"at":1700000000000,"type":"mode","value":"national","label":"Дом","conn":{"""))
        // A trailing newline is tolerated and an equal event comes back.
        assertEquals(event, JournalCodec.decodeEvent(line + "\n"))
        // A TRANSPORT event's label does not survive the round trip and decodes as null.
        assertEquals(null, JournalCodec.decodeEvent(JournalCodec.encodeEvent(NetEvent(1, EventType.TRANSPORT, "wifi", "Wi-Fi")))!!.label)

        val verdict = Verdict(
            mode = NetworkMode.NATIONAL, profileId = "ru", tierId = "national", transport = TransportState.CELLULAR,
            checkedAt = 42, durationMs = 900,
            tierScores = listOf(TierScore("national", NetworkMode.NATIONAL, "Сети", 1, 2, 0.75)),
            results = listOf(
                ProbeResult(ProbeSpec("a", "A", "https://a/"), ProbeOutcome.TLS_UNTRUSTED, 200, 12, "Root", ProbeTiming(1, 2, 3), "1.3"),
                ProbeResult(ProbeSpec("d", "D", "d.ru", ProbeKind.DNS), ProbeOutcome.TIMEOUT, latencyMs = 500),
            ),
            ladderAnomaly = true, link = LinkState(airplaneMode = false, wifiEnabled = false), simLabel = "SIM 1",
            personalIds = setOf("p2", "p1"), connection = ConnectionInfo.of(TransportState.CELLULAR),
            mechanism = FailureMechanism.DEAD_TUNNEL, standaloneIds = setOf("s"),
        )
        // A verdict with every optional part set must decode to an equal value, including the sets
        // and the nested timing.
        val check = JournalCodec.encodeCheck(verdict)
        assertEquals(verdict, JournalCodec.decodeCheck(check))
        // checkTime pulls just the check time, 42, from the encoded line.
        assertEquals(42L, JournalCodec.checkTime(check))
        // Clearing the optional parts checks that their absence round-trips too.
        val bare = verdict.copy(tierId = null, results = emptyList(), link = LinkState.UNKNOWN, personalIds = emptySet(), connection = null, mechanism = null, standaloneIds = emptySet())
        assertEquals(bare, JournalCodec.decodeCheck(JournalCodec.encodeCheck(bare)))
    }

    @Test fun `legacy pipe lines decode`() {
        // The pipe form is time|type|value|label, and anything after the label is ignored.
        assertEquals(NetEvent(123, EventType.MODE, "open", "Home"), JournalCodec.decodeEvent("123|mode|open|Home|more"))
        // As in JSON, a transport event drops its label.
        assertEquals(NetEvent(5, EventType.TRANSPORT, "wifi"), JournalCodec.decodeEvent("5|transport|wifi|Wi-Fi"))
        // Surrounding whitespace is trimmed, and a sim line with no label decodes without one.
        assertEquals(NetEvent(6, EventType.SIM, "SIM 2"), JournalCodec.decodeEvent(" 6|sim|SIM 2\n"))
    }

    @Test fun `bad lines give null and bad parts are dropped`() {
        // Empty text, a non-numeric time, an unknown type, a blank value, too few fields, broken
        // or non-object JSON, and JSON without at or value or with an unknown type all give null.
        val events = listOf("", "  ", "garbage", "x|mode|open", "1|bogus|v", "1|mode| ", "1|mode", "{", "[1]",
            """{"at":1,"type":"mode"}""", """{"type":"mode","value":"open"}""", """{"at":1,"type":"x","value":"open"}""")
        assertEquals(List(events.size) { null }, events.map(JournalCodec::decodeEvent))
        // A check needs at least its time and a known mode, and pipe lines are never read as
        // checks.
        val checks = listOf("", "garbage", "{}", """{"mode":"open"}""", """{"at":1,"mode":"zzz"}""", "1|mode|open")
        assertEquals(List(checks.size) { null }, checks.map(JournalCodec::decodeCheck))
        assertEquals(null, JournalCodec.checkTime("""{"mode":"open"}"""))
        // Unreadable tier entries and the probe with an unknown outcome are dropped, an unknown
        // kind falls back to the default, and an unknown transport becomes OTHER.
        val partial = JournalCodec.decodeCheck(
            """{"at":1,"mode":"open","tiers":[{"mode":"?"},1],"probes":[{"id":"a","outcome":"?"},{"id":"b","outcome":"timeout","kind":"?"}],"transport":"?"}""",
        )!!
        assertEquals(emptyList(), partial.tierScores)
        assertEquals(listOf(ProbeResult(ProbeSpec("b", "", ""), ProbeOutcome.TIMEOUT)), partial.results)
        assertEquals(TransportState.OTHER, partial.transport)
    }
}
