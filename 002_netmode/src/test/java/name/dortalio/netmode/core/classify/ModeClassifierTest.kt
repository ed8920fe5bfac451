/*
 * Tests ModeClassifier, which turns a region profile, the transport and probe results into a
 * Verdict with a mode, an optional failure mechanism and per-tier scores. It also tests
 * CategoryStatus and CategoryDigest, which roll that verdict up per category. The shared ladder
 * fixture is a five-tier profile parsed from JSON with one probe per tier whose id equals its
 * mode, so ladderResults can give one outcome to each tier in order from gov_only to open. Cases
 * cover the bundled ru profile, the outermost-passing-tier rule, short circuits for offline and
 * captive cases, blackout mechanisms and category roll-ups.
 */
package name.dortalio.netmode.core.classify

import kotlin.test.*
import name.dortalio.netmode.core.model.*
import name.dortalio.netmode.core.model.ProbeOutcome.*
import name.dortalio.netmode.core.region.RegionProfileParser

/** Five tiers, one probe each (probe id = mode id), plus standalone probe `s`. */
internal val ladder = RegionProfileParser.parse(
    """{"schemaVersion":5,"id":"t","standalone":[{"id":"s","target":"https://s/"}],"tiers":[${
        listOf("gov_only", "whitelist", "national", "filtered", "open")
            .joinToString(",") { """{"id":"$it","mode":"$it","probes":[{"id":"$it","target":"https://$it/"}]}""" }
    }]}""",
)
/**
 * Zips outcomes with tiers, so fewer outcomes than tiers leave the remaining tiers with no result
 * at all.
 */
internal fun ladderResults(vararg outcomes: ProbeOutcome) = ladder.tiers.zip(outcomes) { t, o -> ProbeResult(t.probes[0], o) }

class ModeClassifierTest {
    private val classifier = ModeClassifier()
    /**
     * Shorthand that keeps only mode and mechanism, with a fixed checkedAt and link state UNKNOWN
     * unless one is passed.
     */
    private fun mode(transport: TransportState, results: List<ProbeResult>, captive: ProbeResult? = null, link: LinkState = LinkState.UNKNOWN) =
        classifier.classify(ladder, transport, results, captive, checkedAt = 1, link = link).let { it.mode to it.mechanism }

    @Test fun `bundled ru profile parses and classifies`() {
        // Reads the ru profile from test resources; the !! makes a missing resource fail the test.
        val profile = RegionProfileParser.parse(javaClass.getResource("/regions/ru.json")!!.readText())
        val failed = setOf("filtered", "open")
        // Every probe in the filtered and open tiers is reset at TLS and every other probe is
        // reachable, so national is the outermost passing tier.
        val results = profile.tiers.flatMap { tier -> tier.probes.map { ProbeResult(it, if (tier.id in failed) TLS_RESET else REACHABLE) } }
        val verdict = classifier.classify(profile, TransportState.CELLULAR, results, checkedAt = 5)
        assertEquals(listOf(NetworkMode.NATIONAL, "national", false), listOf(verdict.mode, verdict.tierId, verdict.ladderAnomaly))
        // Probe totals per tier of the bundled profile, in tier order.
        assertEquals(listOf(1, 3, 2, 2, 2), verdict.tierScores.map { it.total })
        val categories = CategoryStatus.of(profile, verdict)
        // Categories cut across tiers: gov and local probes all pass, and foreign ones are all
        // down.
        assertEquals(listOf("gov" to CategoryState.WORKS, "local" to CategoryState.WORKS, "foreign" to CategoryState.DOWN), categories.map { it.id to it.state })
        // The digest counts 2 working out of 3 and names the down category by its Russian title,
        // with none partial.
        assertEquals(CategoryDigest(2, 3, listOf("Зарубежные сайты"), emptyList()), CategoryDigest.of(categories))
    }

    @Test fun `outermost passing tier gives the mode`() {
        for (k in 1..5) {
            // For k from 1 to 5, the first k tiers pass with untrusted TLS and the rest time out;
            // the mode is always tier k's, so untrusted TLS counts as passing.
            val verdict = classifier.classify(ladder, TransportState.WIFI, ladderResults(*Array(5) { if (it < k) TLS_UNTRUSTED else TIMEOUT }))
            assertEquals(ladder.tiers[k - 1].mode to ladder.tiers[k - 1].id, verdict.mode to verdict.tierId)
            assertEquals(false, verdict.ladderAnomaly)
        }
        // Whitelist fails between two passing tiers; the outermost passing tier still gives
        // NATIONAL, but the gap is flagged as an anomaly.
        val anomaly = classifier.classify(ladder, TransportState.WIFI, ladderResults(REACHABLE, TIMEOUT, REACHABLE, TIMEOUT, TIMEOUT))
        assertEquals(NetworkMode.NATIONAL to true, anomaly.mode to anomaly.ladderAnomaly)
        val extra = ProbeSpec("x", "x", "https://x/")
        // Only gov_only gets a result. The extra probe is reported in personalIds, the profile's
        // standalone probe in standaloneIds, and tier 0 counts one pass.
        val verdict = classifier.classify(ladder.copy(extraProbes = listOf(extra)), TransportState.WIFI, ladderResults(REACHABLE))
        assertEquals(listOf(setOf("x"), setOf("s"), "t", 1), listOf(verdict.personalIds, verdict.standaloneIds, verdict.profileId, verdict.tierScores[0].passed))
    }

    @Test fun `offline, captive portal and missing evidence short-circuit`() {
        val all = ladderResults(REACHABLE, REACHABLE, REACHABLE, REACHABLE, REACHABLE)
        // With no transport the link flags decide: airplane mode first, then both radios off,
        // otherwise NO_NETWORK, and none of them names a mechanism although every probe was
        // reachable.
        assertEquals(NetworkMode.AIRPLANE to null, mode(TransportState.NONE, all, link = LinkState(airplaneMode = true, wifiEnabled = false, dataEnabled = false)))
        assertEquals(NetworkMode.RADIOS_OFF to null, mode(TransportState.NONE, all, link = LinkState(wifiEnabled = false, dataEnabled = false)))
        assertEquals(NetworkMode.NO_NETWORK to null, mode(TransportState.NONE, all))
        // Captive check that got 200 instead of the 204 the stub URL should give.
        val stub = ProbeResult(ProbeSpec("c", "c", "http://c/generate_204"), UNEXPECTED_RESPONSE, 200)
        // That response means a portal on Wi-Fi, but on cellular it is ignored and the ladder
        // gives OPEN.
        assertEquals(NetworkMode.CAPTIVE_PORTAL to null, mode(TransportState.WIFI, all, stub))
        assertEquals(NetworkMode.OPEN to null, mode(TransportState.CELLULAR, all, stub))
        // Without usable ladder evidence the mode is UNKNOWN: no results, only the standalone
        // probe, or only ERROR outcomes.
        assertEquals(NetworkMode.UNKNOWN to null, mode(TransportState.WIFI, emptyList()))
        assertEquals(NetworkMode.UNKNOWN to null, mode(TransportState.WIFI, listOf(ProbeResult(ladder.standaloneProbes[0], REACHABLE))))
        assertEquals(NetworkMode.UNKNOWN to null, mode(TransportState.WIFI, ladderResults(ERROR, ERROR, ERROR)))
    }

    @Test fun `blackout names a mechanism only on agreeing evidence`() {
        // Both fixtures fail three tiers and pass none, which gives BLACKOUT; they differ only in
        // how they fail.
        val silence = ladderResults(TIMEOUT, DNS_BLOCKED, TIMEOUT)
        val stub = ladderResults(UNEXPECTED_RESPONSE, UNEXPECTED_RESPONSE, UNEXPECTED_RESPONSE)
        // Silence under VPN is put down to a dead tunnel, while the same silence on cellular names
        // no mechanism.
        assertEquals(NetworkMode.BLACKOUT to FailureMechanism.DEAD_TUNNEL, mode(TransportState.VPN, silence))
        assertEquals(NetworkMode.BLACKOUT to null, mode(TransportState.CELLULAR, silence))
        // Unexpected responses on every result mean an operator stub on cellular, a captive portal
        // on Wi-Fi, and no named mechanism under VPN.
        assertEquals(NetworkMode.BLACKOUT to FailureMechanism.OPERATOR_STUB, mode(TransportState.CELLULAR, stub))
        assertEquals(NetworkMode.CAPTIVE_PORTAL to null, mode(TransportState.WIFI, stub))
        assertEquals(NetworkMode.BLACKOUT to null, mode(TransportState.VPN, stub))
        // Two agreeing stub results are not enough to name the stub, and mixed failure kinds name
        // nothing.
        assertEquals(NetworkMode.BLACKOUT to null, mode(TransportState.CELLULAR, stub.take(2)))
        assertEquals(NetworkMode.BLACKOUT to null, mode(TransportState.CELLULAR, ladderResults(UNEXPECTED_RESPONSE, TIMEOUT, CONNECT_REFUSED, ERROR)))
    }

    @Test fun `category roll-up and digest`() {
        // Four categories in one tier: a has four probes, b three, and c and d one each, with each
        // probe's category taken from the first letter of its id.
        val profile = RegionProfileParser.parse(
            """{"schemaVersion":5,"id":"c","categories":[{"id":"a","title":"A"},{"id":"b","title":"B"},{"id":"c","title":"C"},{"id":"d","title":"D"}],
            "tiers":[{"id":"t","mode":"open","probes":[${
                listOf("a1", "a2", "a3", "a4", "b1", "b2", "b3", "c1", "d1").joinToString(",") { """{"id":"$it","target":"https://x/","category":"${it[0]}"}""" }
            }]}]}""",
        )
        // One timeout in a, a DNS block and a TLS reset in b, a refusal in c and an ERROR in d.
        val outcomes = mapOf("a4" to TIMEOUT, "b3" to DNS_BLOCKED, "b2" to TLS_RESET, "c1" to CONNECT_REFUSED, "d1" to ERROR)
        val results = profile.allProbes.map { ProbeResult(it, outcomes[it.id] ?: REACHABLE) }
        val verdict = classifier.classify(profile, TransportState.WIFI, results)
        val states = CategoryStatus.of(profile, verdict)
        // a passes 3 of 4 and still WORKS, b at 1 of 3 is PARTIAL and c at 0 of 1 is DOWN. d,
        // whose only result is ERROR, is UNKNOWN rather than DOWN.
        assertEquals(
            listOf(CategoryStatus("a", "A", 3, 4, CategoryState.WORKS), CategoryStatus("b", "B", 1, 3, CategoryState.PARTIAL),
                CategoryStatus("c", "C", 0, 1, CategoryState.DOWN), CategoryStatus("d", "D", 0, 1, CategoryState.UNKNOWN)),
            states,
        )
        // The UNKNOWN category is left out of the count, giving 1 working of 3, with C listed as
        // down and B as partial.
        assertEquals(CategoryDigest(1, 3, listOf("C"), listOf("B")), CategoryDigest.of(states))
        // The id set limits the roll-up to those probes, and categories holding none of them are
        // dropped, so only a and c remain.
        assertEquals(listOf("a" to 1, "c" to 0), CategoryStatus.of(profile, verdict, setOf("a1", "c1")).map { it.id to it.passed })
        // Without a verdict every category is UNKNOWN.
        assertEquals(List(4) { CategoryState.UNKNOWN }, CategoryStatus.of(profile, null).map { it.state })
        // A profile with no categories falls back to one entry per tier.
        assertEquals(ladder.tiers.map { it.id }, CategoryStatus.of(ladder, null).map { it.id })
        // An empty list does not count as all working.
        assertEquals(false, CategoryDigest.of(emptyList()).allWork)
    }
}
