/*
 * Exercises the helpers layered on ModeClassifier's verdicts: per-tier failure summaries,
 * downgrade re-check rules, mode-change alert and sound decisions, the dwell-time bell, and event
 * statistics over a time window. Most helpers take the previous state and return a new state or
 * decision, so each test threads the returned value into the next call, as the alert chain d1 to
 * d3 and the bell watch show. Tiers come from the shared five-tier ladder fixture, and probe
 * results get one outcome per probe.
 */
package name.dortalio.netmode.core.classify

import kotlin.test.*
import name.dortalio.netmode.core.model.*
import name.dortalio.netmode.core.model.NetworkMode.*
import name.dortalio.netmode.core.model.ProbeOutcome.*

class ClassifyExtrasTest {
    // Builds a probe from one id, which fills both of ProbeSpec's first fields and its target
    // host, so results can be matched back by id.
    private fun result(id: String, outcome: ProbeOutcome) = ProbeResult(ProbeSpec(id, id, "https://$id/"), outcome)
    // Summarizes one tier named t from the given outcomes; ratio is the pass threshold and
    // defaults to half.
    private fun tier(vararg outcomes: ProbeOutcome, ratio: Double = 0.5) =
        FailureSummary.summarize("t", "T", ratio, outcomes.mapIndexed { i, o -> result("p$i", o) })

    @Test fun `failure summary per tier, dominant failure and problem kind`() {
        // Outcomes from gov_only outward are reachable, untrusted TLS, timeout and DNS block; the
        // fifth tier gets no result at all.
        val verdict = ModeClassifier().classify(ladder, TransportState.WIFI, ladderResults(REACHABLE, TLS_UNTRUSTED, TIMEOUT, DNS_BLOCKED))
        val tiers = FailureSummary.byTier(ladder, verdict)
        // Untrusted TLS still passes but is counted separately, and the fifth tier with no results
        // fails with an empty failure map.
        assertEquals(listOf(true, true, false, false, false), tiers.map { it.passes })
        assertEquals(listOf(0, 1, 0, 0, 0), tiers.map { it.untrusted })
        assertEquals(listOf(emptyMap(), emptyMap(), mapOf(TIMEOUT to 1), mapOf(DNS_BLOCKED to 1), emptyMap()), tiers.map { it.failures })
        // Three reachable out of four is 0.75, which meets a 0.75 threshold but not 0.8, so
        // reaching the threshold is enough.
        assertEquals(true to false, tier(REACHABLE, REACHABLE, REACHABLE, TIMEOUT, ratio = 0.75).passes to tier(REACHABLE, REACHABLE, REACHABLE, TIMEOUT, ratio = 0.8).passes)
        assertEquals(TIMEOUT, FailureSummary.dominantFailure(tiers))
        // Only failing tiers count. TIMEOUT totals 3 across two failing tiers and beats
        // DNS_BLOCKED's 2, while the four refusals sit in a tier that passes at 4 of 8 and are
        // ignored.
        assertEquals(TIMEOUT, FailureSummary.dominantFailure(listOf(tier(DNS_BLOCKED, DNS_BLOCKED), tier(TIMEOUT), tier(TIMEOUT, TIMEOUT, REACHABLE, ratio = 1.0),
            tier(CONNECT_REFUSED, CONNECT_REFUSED, CONNECT_REFUSED, CONNECT_REFUSED, REACHABLE, REACHABLE, REACHABLE, REACHABLE))))
        // When every tier passes there is no dominant failure.
        assertEquals(null, FailureSummary.dominantFailure(listOf(tier(REACHABLE))))
        val kinds = with(FailureSummary) {
            // These seven inputs map one to one onto ProblemKind's entries in declaration order,
            // so each input shape selects a different kind.
            listOf(problem(OPEN, true, tiers), problem(null, false, tiers), problem(AIRPLANE, false, tiers), problem(CAPTIVE_PORTAL, false, tiers),
                problem(CHECKING, false, tiers), problem(OPEN, false, tiers.take(2)), problem(WHITELIST, false, tiers))
        }
        assertEquals(ProblemKind.entries, kinds)
    }

    @Test fun `downgrade needs a confirming re-check`() = with(DowngradeConfirmation) {
        // A re-check is needed only for a move from OPEN down to NATIONAL on the same network. A
        // network change, an upgrade, no previous mode or an UNKNOWN target needs none.
        assertEquals(listOf(true, false, false, false, false), listOf(needed(OPEN, NATIONAL, sameNetwork = true),
            needed(OPEN, NATIONAL, sameNetwork = false), needed(NATIONAL, OPEN, true), needed(null, BLACKOUT, true), needed(OPEN, UNKNOWN, true)))
        val first = listOf(result("a", TIMEOUT), result("b", DNS_BLOCKED), result("c", REACHABLE))
        // After a network change into BLACKOUT a re-check is needed while some result failed. The
        // same network, or a list holding only the reachable c, needs none.
        assertEquals(listOf(true, false, false), listOf(neededAfterNetworkChange(BLACKOUT, sameNetwork = false, first),
            neededAfterNetworkChange(BLACKOUT, sameNetwork = true, first), neededAfterNetworkChange(BLACKOUT, false, first.drop(2))))
        // retryTargets keeps just the failed results, a and b.
        assertEquals(first.take(2), retryTargets(first))
        val retry = listOf(result("a", REACHABLE), result("b", TIMEOUT), result("z", REACHABLE))
        // merge replaces a first result only when its retry is REACHABLE. a becomes reachable, b
        // keeps DNS_BLOCKED despite its retry timing out, and z, which has no first result, is not
        // added.
        assertEquals(listOf(REACHABLE, DNS_BLOCKED, REACHABLE), merge(first, retry).map { it.outcome })
    }

    @Test fun `mode change alert keeps its start and is dismissed on return or offline`() = with(ModeChangeAnnouncer) {
        // The first real mode only records itself, because there is no earlier mode to announce.
        val d1 = decide(AlertState(), OPEN, alertVisible = false)
        assertEquals(AlertDecision(AlertState(OPEN)), d1)
        val d2 = decide(d1.state, FILTERED, false)
        // The change shows OPEN to FILTERED and remembers OPEN as the start.
        assertEquals(AlertDecision(AlertState(FILTERED, OPEN), show = OPEN to FILTERED), d2)
        val d3 = decide(d2.state, NATIONAL, alertVisible = true)
        // While the alert is still visible a further change keeps the original start and reads
        // OPEN to NATIONAL; once it has been dismissed, the start moves to the last mode.
        assertEquals(AlertDecision(AlertState(NATIONAL, OPEN), show = OPEN to NATIONAL), d3)
        assertEquals(FILTERED to NATIONAL, decide(d2.state, NATIONAL, alertVisible = false).show)
        // Returning to the start mode cancels the alert and clears the start.
        assertEquals(AlertDecision(AlertState(OPEN), cancel = true), decide(d3.state, OPEN, true))
        // Going offline also cancels, but NATIONAL stays as the current mode instead of
        // NO_NETWORK.
        assertEquals(AlertDecision(AlertState(NATIONAL), cancel = true), decide(d3.state, NO_NETWORK, true))
        // CHECKING changes nothing: the state is kept and no alert is shown or cancelled.
        assertEquals(AlertDecision(AlertState(NATIONAL, OPEN)), decide(d3.state, CHECKING, true))
        // Sound plays for a return to OPEN when onOpenReturn is set, or for any change when
        // onAnyChange is set; a move away from OPEN with only onOpenReturn stays silent.
        assertEquals(listOf(true, false, true), listOf(
            sound(FILTERED, OPEN, onAnyChange = false, onOpenReturn = true),
            sound(OPEN, FILTERED, onAnyChange = false, onOpenReturn = true),
            sound(OPEN, FILTERED, onAnyChange = true, onOpenReturn = false),
        ))
    }

    @Test fun `bell fires after the state holds for the dwell time`() {
        // arm picks the direction from the current state: RESTRICTED or null waits for a lift, and
        // OPEN waits for a return.
        val watch = BellWatch.arm(SimpleStateId.RESTRICTED)
        assertEquals(listOf(BellDirection.LIFT, BellDirection.RETURN, BellDirection.LIFT),
            listOf(watch.direction, BellWatch.arm(SimpleStateId.OPEN).direction, BellWatch.arm(null).direction))
        // A qualifying state starts the dwell clock at the time it is first seen, 1,000.
        val waiting = watch.observe(SimpleStateId.DOMESTIC, 1_000)
        assertEquals(BellStep.Waiting(BellWatch(BellDirection.LIFT, 1_000, SimpleStateId.DOMESTIC)), waiting)
        val held = (waiting as BellStep.Waiting).watch
        // At 10,999, which is 9,999 after the start, it still waits but follows the new state; at
        // 11,000 the dwell is met and it fires with the original start time.
        assertEquals(BellStep.Waiting(held.copy(state = SimpleStateId.OPEN)), held.observe(SimpleStateId.OPEN, 10_999))
        assertEquals(BellStep.Fired(BellDirection.LIFT, SimpleStateId.OPEN, 1_000), held.observe(SimpleStateId.OPEN, 11_000))
        // Falling back to a state that does not satisfy the direction resets it to the freshly
        // armed watch.
        assertEquals(BellStep.Waiting(watch), held.observe(SimpleStateId.RESTRICTED, 11_000))
        // Any known state, even NONE, satisfies RETURN, but null does not.
        assertEquals(listOf(true, false), listOf(BellDirection.RETURN.satisfiedBy(SimpleStateId.NONE), BellDirection.RETURN.satisfiedBy(null)))
        val t = LocalizedText.of("{state} с {time}", "{state} since {time}")
        val texts = BellTexts(LocalizedText.of("снять", "lift"), t, t, t, t, LocalizedText.of("возврат", "back"))
        // fired fills the {state} and {time} placeholders in the chosen language.
        assertEquals("Open since 12:00", BellDirection.LIFT.fired(texts, "en", "Open", "12:00"))
        // An unsupported language such as de falls back to the English text.
        assertEquals(listOf("снять", "back"), listOf(BellDirection.LIFT.offer(texts, "ru"), BellDirection.RETURN.fired(texts, "de", "x", "y")))
    }

    @Test fun `event stats over a window`() {
        fun mode(at: Long, id: String, profile: String) = NetEvent(at, EventType.MODE, id, profile)
        val events = listOf(
            mode(0, "open", "a"), mode(100, "national", "b"), NetEvent(150, EventType.TRANSPORT, "wifi"), mode(200, "no_network", "a"),
            mode(250, "open", "a"), mode(250, "national", "b"), mode(400, "open", "a"),
        )
        // Spans are clipped to the window 50..300 and built only from MODE events. OPEN starts at
        // 50 although it began at 0, the transport event is skipped, of the two events at 250 the
        // later NATIONAL wins, and the last span ends at 300.
        val spans = EventStats.spans(events, 50, 300)
        assertEquals(listOf(ModeSpan(OPEN, 50, 100), ModeSpan(NATIONAL, 100, 200), ModeSpan(NO_NETWORK, 200, 250), ModeSpan(NATIONAL, 250, 300)), spans)
        // Spans are built from all events and then filtered by label, so time under b is dropped
        // rather than given to a: OPEN keeps only 50..100 and NO_NETWORK keeps 200..250.
        assertEquals(listOf(OPEN to 50L, NO_NETWORK to 50L), EventStats.spans(events, 50, 300, "a") { it.label }.let(EventStats::totals))
        // totals sums durations per mode, largest first: NATIONAL gets 100 + 50 = 150.
        assertEquals(listOf(NATIONAL to 150L, OPEN to 50L, NO_NETWORK to 50L), EventStats.totals(spans))
        val shares = EventStats.shares(spans)
        // Shares divide by the 250 total: 150/250 = 0.6 and 50/250 = 0.2.
        assertEquals(listOf(NATIONAL to 0.6, OPEN to 0.2, NO_NETWORK to 0.2), shares)
        // grouped lists six modes in a fixed order with zeros for those that never occurred, and
        // keeps NO_NETWORK in a separate list.
        assertEquals(
            GroupedShares(listOf(OPEN to 0.2, FILTERED to 0.0, NATIONAL to 0.6, WHITELIST to 0.0, GOV_ONLY to 0.0, BLACKOUT to 0.0), listOf(NO_NETWORK to 0.2)),
            EventStats.grouped(shares),
        )
        // An empty window gives no spans, and with no shares even the fixed list comes back empty.
        assertEquals(emptyList(), EventStats.spans(events, 300, 300))
        assertEquals(GroupedShares(emptyList(), emptyList()), EventStats.grouped(EventStats.shares(emptyList())))
    }
}
