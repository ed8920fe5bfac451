/*
 * Covers connection-quality measurement from sampling to export. QualityRunner samples latency
 * targets through a QualityTransport until the planned duration ends or the network changes, and
 * QualityController starts and stops runs on a coroutine scope and persists the history as text.
 * QualityStatistics, QualityHistory and QualityExport turn finished runs into summaries, a
 * one-hour history, JSON, text, terminal charts and SVG. FakeTransport replaces real I/O with a
 * clock that moves a fixed step, so run length depends only on that step; the last test drives
 * JvmQualityTransport against a local HTTP server.
 */
package name.dortalio.netmode.core.measure

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import name.dortalio.netmode.core.currentTimeMillis
import java.net.InetSocketAddress
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.ContinuationInterceptor
import kotlin.test.*

class QualityTest {
    /** Clock moves [step] ms per reading; every target answers in 40 ms. */
    private class FakeTransport(private val step: Long, private val changedAfter: Int = Int.MAX_VALUE) : QualityTransport {
        /**
         * Each monotonicMs call advances this by step, so a zero step freezes time.
         */
        private val clock = AtomicLong()
        /**
         * Counts networkChanged calls, which report a change from call changedAfter + 1 onward.
         */
        private val checks = AtomicInteger()
        var closed = false
        override fun monotonicMs() = clock.addAndGet(step)
        override suspend fun observe(target: QualityTarget) = QualityObservation(40, 3)
        /**
         * Never completes, so a download ends only when its coroutine is cancelled.
         */
        override suspend fun download(target: DownloadTarget, maxBytes: Long, received: (Long) -> Unit) = awaitCancellation()
        override suspend fun networkChanged() = checks.incrementAndGet() > changedAfter
        /**
         * Set by close, so tests can check that the controller released the transport.
         */
        override fun close() { closed = true }
    }

    private val a = QualityTarget("A", "a.test")
    // Label with markup characters, used to check escaping in the SVG.
    private val b = QualityTarget("B <&>", "b.test")

    @Test
    fun controllerRunsStopsAndKeepsHistory() = runBlocking {
        // The test's own thread runs the controller, so each awaited state is settled when seen.
        val scope = CoroutineScope(coroutineContext[ContinuationInterceptor]!! + SupervisorJob())
        // Collects each serialized history the controller persists.
        val saved = mutableListOf<String>()
        // Run ten minutes old, inside the one-hour window, so it survives loading.
        val old = QualityRun(currentTimeMillis() - 600_000, "segments", 60, listOf(QualityPoint(a, 1000, 20)))
        // A clock that stands still keeps points inside the wall-clock history window.
        val transports = mutableListOf(FakeTransport(0, changedAfter = 2), FakeTransport(0))
        // The factory hands out the fakes in order, one per run that actually starts; the first
        // one reports a change on its third check.
        val controller = QualityController(scope, { transports.removeAt(0) }, QualityExport.history(listOf(old)), { saved += it })
        val (first, second) = transports.toList()
        assertEquals(listOf(old), controller.history.value)
        // Duration 4 is rejected, while 5 is accepted below.
        assertFailsWith<IllegalArgumentException> { controller.start(SpeedPlan.GLOBAL, 4, false) }

        controller.start(SpeedPlan.GLOBAL, 5, false)
        // The run is over once history holds two entries, with the new run first.
        withTimeout(5_000) { controller.history.first { it.size == 2 } }
        val done = controller.state.value!!
        assertTrue(first.closed && !done.running && done.points.size == 2)
        // With a frozen clock the run can only end through the network change.
        assertEquals("network_changed", done.stopReason)
        // The persisted text reads back as the same two runs, newest first.
        assertEquals(listOf(done, old), QualityExport.readHistory(saved.last()))

        controller.start(SpeedPlan.GLOBAL, 1800, false)
        // Stopping before the body starts means no transport is taken, so the second fake is still
        // left for the next start.
        controller.stop() // before the run's body began
        // Lets the stopped run wind down before the next start.
        yield()
        controller.start(SpeedPlan.GLOBAL, 1800, false)
        controller.start(SpeedPlan.GLOBAL, 1800, false) // ignored while running
        withTimeout(5_000) { controller.state.first { it?.running == true && it.points.isNotEmpty() } }
        // show is ignored while a run is live, and the state keeps the running measurement.
        controller.show(old)
        assertNotEquals(old, controller.state.value)
        controller.stop()
        // Stopping saves the partial run as a third history entry with reason stopped.
        withTimeout(5_000) { controller.history.first { it.size == 3 } }
        assertEquals("stopped", controller.state.value?.stopReason)
        assertTrue(second.closed && transports.isEmpty())

        // With no run active, show displays the history entry.
        controller.show(old)
        assertEquals(old, controller.state.value)
        // Clearing empties history and persists an empty JSON array.
        controller.clearHistory()
        assertEquals(emptyList(), controller.history.value)
        assertEquals("[]", saved.last())
        // Cancels the controller's remaining work so runBlocking can return.
        scope.cancel()
    }

    @Test
    fun runnerSamplesTargetsUntilDurationOrNetworkChange() = runBlocking {
        val updates = mutableListOf<QualityRun>()
        // With readings 500 apart and duration 5, the run ends with four points.
        val run = QualityRunner.run(SpeedPlan.GLOBAL, FakeTransport(500), 5) { updates += it }
        assertEquals(4, run.points.size)
        // Sampling begins with the plan's first two latency targets, in order.
        assertEquals(listOf("one.one.one.one", "proof.ovh.net"), run.points.take(2).map { it.target.host })
        // The first update is a running run with no points, and the last equals the finished run
        // returned.
        assertTrue(updates.first().running && updates.first().points.isEmpty())
        assertEquals(run, updates.last())
        assertEquals("global" to false, run.planId to run.running)
        // A change seen after a round discards that round.
        val changed = QualityRunner.run(SpeedPlan.GLOBAL, FakeTransport(500, changedAfter = 1), 5)
        // The change reported at the second check discards the first round, leaving no points.
        assertEquals("network_changed" to 0, changed.stopReason to changed.points.size)
        // A plan with no latency targets is rejected.
        assertFailsWith<IllegalArgumentException> { QualityRunner.run(SpeedPlan.GLOBAL.copy(latency = emptyList()), FakeTransport(1), 5) }
    }

    @Test
    fun summarizeScoresLossJitterLatencyAndLoad() {
        // Point at time 0 with latency ms (null means failed), a DNS time and an under-load flag.
        fun p(t: QualityTarget, ms: Long?, load: Boolean = false, dns: Long? = null) = QualityPoint(t, 0, ms, dns, load)
        val points = listOf(
            p(a, 100, dns = 10), p(a, 120, dns = 20), p(a, null, dns = -1), p(a, 110), p(a, 160, true), p(a, 180, true),
            p(b, 50), p(b, 70), p(b, 90, true), p(b, 120, true),
        )
        // Ten sent, nine received, so 10.0% loss; min 50, mean 1000/9 = 111 and max 180 over the
        // answers; the DNS figure 15 averages 10 and 20 and skips the negative sample.
        assertEquals(QualitySummary(10, 9, 50, 111, 180, 180, 22, 10.0, 15, 52, 31), QualityStatistics.summarize(points))
        // The first five points alone yield no score.
        assertNull(QualityStatistics.summarize(points.take(5)).score)
        // Six failed samples score 0.
        assertEquals(0, QualityStatistics.summarize(List(6) { p(a, null) }).score)
        // No points give zero counts and null for every statistic.
        assertEquals(QualitySummary(0, 0, null, null, null, null, null, null, null, null, null), QualityStatistics.summarize(emptyList()))
    }

    @Test
    fun historyKeepsLastHourWithinPointBudget() {
        val now = 10_000_000_000L
        val hour = QualityHistory.WINDOW_MS
        fun runAt(at: Long, vararg elapsed: Long) = QualityRun(at, "g", 5, elapsed.map { QualityPoint(a, it, 10) })
        // Run a minute old, still marked running, with points 1 s and 120 s after its start.
        val recent = runAt(now - 60_000, 1_000, 120_000).copy(running = true)
        // Two hours old, but its point at hour + 1 after start lands just inside the window.
        val old = runAt(now - 2 * hour, 0, hour + 1)
        val future = runAt(now + 1, 0)
        val expired = runAt(now - 3 * hour, 0)
        // retain drops points outside the last hour, clears running and orders runs newest first;
        // recent's 120 s point lies 60 s after now and is cut as well, while the future and
        // expired runs vanish.
        assertEquals(
            listOf(recent.copy(points = recent.points.take(1), running = false), old.copy(points = old.points.drop(1))),
            QualityHistory.retain(listOf(old, expired, future, recent), now),
        )
        // A fresh run that fills MAX_POINTS by itself leaves no budget, so the older recent run is
        // dropped.
        val full = runAt(now - 1000, *LongArray(QualityHistory.MAX_POINTS))
        assertEquals(listOf(full), QualityHistory.retain(listOf(recent, full), now))
    }

    // Two targets over one second, with one failed request for B and one point under load.
    private val run = QualityRun(
        1_000, "global", 5,
        listOf(QualityPoint(a, 0, 200), QualityPoint(b, 0, null), QualityPoint(a, 500, 150, underLoad = true), QualityPoint(b, 1000, 50)),
    )

    @Test
    fun exportWritesJsonTextChartAndSvg() {
        val json = QualityExport.json(run)
        // The JSON wraps the run with a schema version and a summary counting 4 sent and 3
        // received.
        assertTrue(json.startsWith("{\"schemaVersion\":1,\"measurement\":") && "\"summary\":{\"sent\":4,\"received\":3" in json, json)
        val history = QualityExport.history(listOf(run), now = 2_000)
        // History reads back when evaluated at the same now, 2,000.
        assertEquals(listOf(run), QualityExport.readHistory(history, now = 2_000))
        // Malformed text reads as empty history, and so does an array padded with eight million
        // spaces.
        assertEquals(emptyList(), QualityExport.readHistory("{broken") + QualityExport.readHistory("[" + " ".repeat(8_000_000) + "]"))
        val text = QualityExport.text(run, russian = false).lines()
        // The absent score renders as —; over the three answers, min 50, mean (200 + 150 + 50) / 3
        // = 133, and p95 and max 200.
        assertEquals(listOf("Connection quality · —/100", "HTTPS min / avg / p95 / max: 50 ms / 133 ms / 200 ms / 200 ms"), text.take(2))
        // One of four requests failed, which is 25.0%.
        assertEquals("Failed requests: 1/4 · 25.0%", text[3])
        // Without russian = false the text comes out in Russian.
        assertTrue(QualityExport.text(run).startsWith("Качество соединения · —/100\n"))
        // One row per target with one character per point in time order, x for a failure, and a
        // legend with the 0..200 ms scale.
        assertEquals("A |@*|\nB <&> |x:|\n0..200 ms; x = failed request; time →", QualityExport.terminal(run))
        // Width clamps to 10 columns: 25 points pack three to a character.
        val many = run.copy(points = List(25) { QualityPoint(a, it * 100L, if (it == 24) null else 100L) })
        // 25 points at three per column fill nine columns, and the last column holds only the
        // failed point, so it shows x.
        assertEquals("A |@@@@@@@@x|\n0..100 ms; x = failed request; time →", QualityExport.terminal(many, width = 1))
        val svg = QualityExport.svg(run)
        // Labels are XML-escaped, and the time axis labels the 1 s mark.
        assertTrue("B &lt;&amp;&gt; (b.test)" in svg && "<text x=\"1080\" y=\"375\">1 s</text>" in svg, svg)
        // One circle per received point gives three, because B's failed request draws none.
        assertEquals(3, Regex("<circle").findAll(svg).count())
        assertTrue("r=\"4\"" in svg)
    }

    @Test
    fun jvmTransportMeasuresAgainstLocalServer() = runBlocking {
        // Captures the Range header the server received for the download.
        var range: String? = null
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // /ok.test/ answers 204 with no body, the download path sends 50,000 zero bytes, and
        // anything else gets 503.
        server.createContext("/") { exchange ->
            when (exchange.requestURI.path) {
                "/ok.test/" -> exchange.sendResponseHeaders(204, -1)
                "/dl.test/file" -> {
                    range = exchange.requestHeaders.getFirst("Range")
                    exchange.sendResponseHeaders(200, 50_000)
                    exchange.responseBody.use { it.write(ByteArray(50_000)) }
                }
                else -> exchange.sendResponseHeaders(503, -1)
            }
            exchange.close()
        }
        server.start()
        var identity = "eth0:192.0.2.2"
        // resolve throws only for nodns.test, and open sends every target to a path on the local
        // server, so no outside host is contacted.
        val transport = JvmQualityTransport(
            resolve = { if (it == "nodns.test") throw UnknownHostException(it) },
            open = { URL("http://127.0.0.1:${server.address.port}/${it.host}${it.path}").openConnection() as java.net.HttpURLConnection },
            networkIdentity = { identity },
        )
        try {
            val ok = QualityTarget("ok", "ok.test")
            // The 204 target gives a latency of at least 1 ms and a DNS time.
            assertTrue(transport.observe(ok).let { it.latencyMs!! >= 1 && it.dnsMs != null })
            // The 503 target yields no latency.
            assertNull(transport.observe(QualityTarget("f", "fail.test")).latencyMs)
            // A resolve failure yields neither DNS time nor latency.
            assertEquals(QualityObservation(null, null), transport.observe(QualityTarget("n", "nodns.test")))
            var total = 0L
            // The download stops at 20,000 bytes of the 50,000 sent, and the request asks for
            // bytes 0..19,999 by Range.
            transport.download(DownloadTarget("d", "https://dl.test/file", 3_000_000), 20_000) { total += it }
            assertEquals(20_000L to "bytes=0-19999", total to range)
            // networkChanged compares networkIdentity with an earlier reading, so changing the
            // interface string reports a change.
            assertEquals(false, transport.networkChanged())
            identity = "wlan0:192.0.2.3"
            assertEquals(true, transport.networkChanged())
            transport.close()
            // After close, observe no longer yields a latency.
            assertNull(transport.observe(ok).latencyMs)
        } finally {
            // Stops with no delay inside finally, so the server shuts down even when an assertion
            // fails.
            server.stop(0)
        }
    }
}
