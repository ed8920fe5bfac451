/*
 * Exercises the command-line entry point end to end by starting it in separate JVMs on the test's
 * class path. Stdout is read as JSON lines, and stderr is read from a shared temporary file.
 * Helpers start one-shot runs, long-running watch processes whose output lines a reader thread
 * queues, and plain HTTP calls to the metrics server. One test calls schedule directly with fake
 * clocks, so slot skipping and phase alignment are checked without real waiting.
 */
package name.dortalio.netmode.cli

import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Runs `main` in child JVMs; the `clitest` profile (test resources) only names 127.0.0.1. */
class CliTest {
    /**
     * Each child start truncates this file, so a read after a run sees only that run's stderr.
     */
    private val err = File.createTempFile("cli", ".err").apply { deleteOnExit() }

    /**
     * When ipv4 is false, listOfNotNull drops the IPv4 flag from the command.
     */
    private fun cli(vararg args: String, ipv4: Boolean = true) = ProcessBuilder(
        listOfNotNull(
            File(System.getProperty("java.home"), "bin/java").path, "-Djava.net.preferIPv4Stack=true".takeIf { ipv4 },
            "-cp", System.getProperty("java.class.path"), "name.dortalio.netmode.cli.MainKt",
        ) + args,
    ).redirectError(err).start()

    private data class Done(val code: Int, val out: String, val err: String)

    /**
     * Stdout is drained before waitFor, so a full pipe cannot stall the child.
     */
    private fun run(vararg args: String, ipv4: Boolean = true): Done = cli(*args, ipv4 = ipv4).let { p ->
        val out = p.inputStream.readBytes().decodeToString()
        Done(p.waitFor(), out, err.readText())
    }

    private fun watch(vararg args: String): Pair<Process, LinkedBlockingQueue<String>> {
        // The one-second interval makes run lines arrive well inside the poll wait of nextRun.
        val p = cli("watch", "--provider", "lte", "--profile", "clitest", "--interval-seconds", "1", *args)
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { runCatching { p.inputStream.bufferedReader().forEachLine(lines::add) } }
        return p to lines
    }

    /**
     * Skips probe lines; each poll waits up to 10 s, and a poll that times out fails the test.
     */
    private fun LinkedBlockingQueue<String>.nextRun(): String =
        generateSequence { poll(10, TimeUnit.SECONDS) ?: fail("no run line") }.first { "\"event\":\"run\"" in it }

    private fun http(path: String, method: String = "GET"): Pair<Int, String> {
        // NO_PROXY keeps a system proxy from intercepting the loopback call.
        val c = URL("http://127.0.0.1:9090$path").openConnection(Proxy.NO_PROXY) as HttpURLConnection
        c.requestMethod = method
        val code = c.responseCode
        // For codes of 400 and up, the body is on the error stream.
        return code to ((if (code < 400) c.inputStream else c.errorStream).readBytes().decodeToString())
    }

    @Test fun ipv4StartCheck() {
        // Without the flag the CLI exits with code 2 before it handles any option.
        val done = run("--version", ipv4 = false)
        assertEquals(2, done.code)
        assertEquals("CLI requires -Djava.net.preferIPv4Stack=true at JVM startup", done.err.trim())
    }

    @Test fun versionAndHelp() {
        val version = run("--version")
        assertEquals(0, version.code)
        assertTrue(Regex("netmode-cli \\d+\\.\\d+\\.\\d+\\S*").matches(version.out.trim()), version.out)
        val help = run("--help")
        assertEquals(0, help.code)
        assertTrue(help.out.startsWith("netmode probe|watch"), help.out)
    }

    @Test fun probeWritesJsonLines() {
        val done = run("probe", "--provider", "lte", "--profile", "clitest")
        assertEquals(0, done.code, done.err)
        val lines = done.out.lines().filter { it.isNotBlank() }.map { Json.parseToJsonElement(it).jsonObject }
        // The run summary line has no probe_id, which prints as null, and it comes after both
        // probe lines.
        assertEquals(listOf("probe:web", "probe:name", "run:null"), lines.map { "${it["event"]!!.jsonPrimitive.content}:${it["probe_id"]?.jsonPrimitive?.content}" })
        assertEquals(1, lines.map { it["run_id"] }.toSet().size)
        assertEquals("2", lines.last()["probe_count"]!!.jsonPrimitive.content)
        assertEquals("127.0.0.1", lines.first()["target"]!!.jsonPrimitive.content)
    }

    @Test fun probeRejectsInvalidArguments() {
        // Each argument set must fail before any probe runs: exit code 2, nothing on stdout, and
        // the fixed stderr prefix.
        listOf(
            listOf("--provider", "lte", "--colour", "red"), listOf("--profile", "clitest"),
            listOf("--provider", "lte", "--probe-set", "ALL"), listOf("--provider", "lte", "--phase-seconds", "0"),
            listOf("--provider", "lte", "--profile", "nowhere"),
        ).forEach { args ->
            val done = run("probe", *args.toTypedArray())
            assertEquals(2, done.code, "$args")
            assertEquals("", done.out)
            assertTrue(done.err.startsWith("Invalid arguments/profile: "), done.err)
        }
    }

    @Test fun watchSkipsMissedSlotsAndKeepsUtcGrid() = runBlocking {
        class Stop : Exception()
        var mono = 0L
        val plain = mutableListOf<Long>()
        // Interval 10 s; the second run takes 25 s, so the slots at 20 s and 30 s are dropped.
        runCatching {
            // The fake sleep only advances the monotonic clock, so the waits in schedule take no
            // real time; Stop is the only way out of its loop.
            schedule(Options("watch", provider = "lte", intervalSeconds = 10), { mono }, { mono += it }) {
                plain += mono
                // After the run at 10 s the clock jumps to 35 s, so the next slot still ahead on
                // the 10 s grid is 40 s.
                if (plain.size == 2) mono += 25_000
                if (plain.size == 4) throw Stop()
            }
        }.onFailure { if (it !is Stop) throw it }
        assertEquals(listOf(0L, 10_000, 40_000, 50_000), plain)

        // Grid k*60 s + 15 s from 2023-11-14T22:13:20Z; the first run takes 150 s.
        val start = 1_700_000_000_000L
        var wall = start
        val grid = mutableListOf<Long>()
        runCatching {
            // Here sleep advances both clocks and a wall clock is supplied as well, so slots
            // follow wall time.
            schedule(Options("watch", provider = "lte", intervalSeconds = 60, phaseSeconds = 15), { mono }, { mono += it; wall += it }, { wall }) {
                grid += wall - start
                // Start is 20 s past a minute, so the first slot at 15 s past a minute comes 55 s
                // later; the 150 s run ends 205 s in, at 45 s past a minute, so the next slots are
                // at 235 s and 295 s.
                if (grid.size == 1) wall += 150_000
                if (grid.size == 3) throw Stop()
            }
        }.onFailure { if (it !is Stop) throw it }
        assertEquals(listOf(55_000L, 235_000, 295_000), grid)
    }

    @Test fun metricsEndpointAndHealthcheck() {
        // No metrics server is listening yet, so the healthcheck fails.
        assertEquals(1, run("--healthcheck").code)
        // The two-second initial delay leaves time to see readyz return 503 before the first run.
        val (p, lines) = watch("--initial-delay-seconds", "2", "--metrics-bind", "127.0.0.1:9090")
        try {
            // Polls up to 200 times, 50 ms apart, while the server starts.
            val healthz = (1..200).firstNotNullOfOrNull { runCatching { http("/healthz") }.getOrElse { Thread.sleep(50); null } }
                ?: fail("metrics server did not start")
            assertEquals(200 to "ok\n", healthz)
            assertEquals(503, http("/readyz").first)
            assertEquals(0, run("--healthcheck").code)
            lines.nextRun()
            assertEquals(200 to "ready\n", http("/readyz"))
            val (code, text) = http("/metrics")
            assertEquals(200, code)
            // Each metric needs at least one line labelled with the provider that ends in a value.
            listOf("probe_expected", "probe_success", "probe_latency_seconds", "probe_http_status_code",
                "probe_completed_timestamp_seconds", "probe_result_info", "probe_checks_total",
                "run_completed_timestamp_seconds", "run_duration_seconds", "runs_total", "build_info",
            ).forEach { assertTrue(Regex("(?m)^netmode_$it\\{provider=\"lte\".*} \\S+$").containsMatchIn(text), it) }
            assertEquals(404, http("/other").first)
            assertEquals(405, http("/metrics", "POST").first)
        } finally { p.destroy(); p.waitFor() }
        // Once the process is gone, the healthcheck fails again.
        assertEquals(1, run("--healthcheck").code)
        // Stale: the last complete run is older than the limit.
        val metrics = Metrics("lte", emptyList(), "v", "h").apply { record(emptyList(), Instant.ofEpochSecond(100), 1) }
        // With the last run at 100 s and a 30 s limit, 130 s is still ready and 131 s is not, so
        // the limit is inclusive.
        assertEquals(listOf(true, false), listOf(130L, 131L).map { metrics.ready(Instant.ofEpochSecond(it), 30) })
    }

    @Test fun watchRepeatsAndStopsOnSigterm() {
        val (p, lines) = watch()
        try {
            lines.nextRun(); lines.nextRun()
        } finally { p.destroy() }
        // After destroy, the watch process must exit within 10 s and leave stderr empty.
        assertTrue(p.waitFor(10, TimeUnit.SECONDS), "still running")
        assertEquals(143, p.exitValue())
        assertEquals("", err.readText())
    }
}
