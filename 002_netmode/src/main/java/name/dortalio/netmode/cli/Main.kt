/*
 * Runs a network probe once or on a repeating schedule, printing JSON lines to standard output and
 * optionally serving metrics. main handles the single-flag modes, then parses options and the
 * bundled profile, and hands each run to schedule. schedule paces runs either on a monotonic clock
 * or on a wall-clock grid set by the phase option. Each run's ProbeSession is published in a
 * shared AtomicReference, so the shutdown hook can cancel the root job and close the session in
 * flight. The hook then waits up to five seconds on a latch that main's finally counts down.
 */
package name.dortalio.netmode.cli

import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking

/**
 * The clocks and pause are parameters with real defaults, so a caller can substitute them. Without
 * a phase, due times come from the monotonic clock, so wall-clock changes do not shift them.
 */
internal suspend fun schedule(
    options: Options,
    clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
    pause: suspend (Long) -> Unit = { delay(it) },
    wallClockMs: () -> Long = { System.currentTimeMillis() },
    action: suspend () -> Unit,
) {
    if (options.phaseSeconds != null) return schedulePhase(options, clockMs, pause, wallClockMs, action)
    var due = clockMs() + options.initialDelaySeconds * 1_000
    while (true) {
        pause((due - clockMs()).coerceAtLeast(0))
        action()
        // A probe command runs the action once and returns.
        if (options.command == "probe") return
        val interval = options.intervalSeconds * 1_000
        due += interval
        val now = clockMs()
        // Missed slots are skipped rather than run back to back. With interval 300000, due 1000
        // and now 700000, (698999 / 300000 + 1) = 3 intervals move due to 901000, the first slot
        // after now.
        if (due < now) due += ((now - due - 1) / interval + 1) * interval
    }
}
private fun nextUtcSlot(now: Long, interval: Long, phase: Long): Long {
    // floorDiv keeps the grid correct when now is before phase. With now 1000, interval 300 and
    // phase 50, previous is 950, so the result is 1250; a now exactly on a slot returns itself.
    val previous = Math.floorDiv(now - phase, interval) * interval + phase
    return if (previous < now) previous + interval else previous
}
private suspend fun schedulePhase(
    options: Options,
    clockMs: () -> Long,
    pause: suspend (Long) -> Unit,
    wallClockMs: () -> Long,
    action: suspend () -> Unit,
) {
    pause(options.initialDelaySeconds * 1_000)
    val interval = options.intervalSeconds * 1_000
    val phase = requireNotNull(options.phaseSeconds) * 1_000
    // The tolerance is capped below the interval, so lateness of a whole slot always triggers
    // realignment.
    val lateTolerance = minOf(1_000L, interval - 1)
    var due = nextUtcSlot(wallClockMs(), interval, phase)
    var previousWall = wallClockMs()
    var previousMono = clockMs()
    while (true) {
        while (wallClockMs() < due) {
            // Sleeping in chunks of 1 ms to 1 s lets clock jumps be noticed within about a second.
            pause((due - wallClockMs()).coerceIn(1, 1_000))
            val nowWall = wallClockMs()
            val nowMono = clockMs()
            // Realign to the wall-clock grid after a clock jump or when running late.
            if (nowWall - previousWall - (nowMono - previousMono) > 1_000 || nowWall - due > lateTolerance) {
                // Wall time elapsed beyond monotonic time elapsed by more than 1 s counts as a
                // jump. Running 1500 ms past a slot with interval 60000 moves due to the next
                // slot, so that run is skipped. maxOf never moves due earlier.
                due = maxOf(due, nextUtcSlot(nowWall, interval, phase))
            }
            previousWall = nowWall; previousMono = nowMono
        }
        action()
        // Taking the later of due + interval and the next grid slot prevents both a repeated slot
        // and a catch-up burst after a long action.
        due = maxOf(due + interval, nextUtcSlot(wallClockMs(), interval, phase))
        previousWall = wallClockMs(); previousMono = clockMs()
    }
}

fun main(args: Array<String>) {
    if (System.getProperty("java.net.preferIPv4Stack") != "true") { System.err.println("CLI requires -Djava.net.preferIPv4Stack=true at JVM startup"); exitProcess(2) }
    if (args.contentEquals(arrayOf("--version"))) { println("netmode-cli $cliVersion"); return }
    if (args.contentEquals(arrayOf("--help"))) { println("netmode probe|watch --profile ru --probe-set MAX --provider bisv|beeline|lte [--interval-seconds 300] [--initial-delay-seconds 0] [--phase-seconds 0] [--metrics-bind 0.0.0.0:9090]"); return }
    if (args.contentEquals(arrayOf("--healthcheck"))) {
        // The health check always targets the fixed local port without a proxy, with 2 s timeouts;
        // any exception counts as unhealthy.
        val c = (URL("http://127.0.0.1:9090/healthz").openConnection(Proxy.NO_PROXY) as HttpURLConnection)
        val ok = try { c.connectTimeout = 2_000; c.readTimeout = 2_000; c.responseCode == 200 } catch (e: Exception) { false } finally { c.disconnect() }
        exitProcess(if (ok) 0 else 1)
    }
    val options: Options
    val bundled: BundledProfile
    try {
        options = Options.parse(args)
        bundled = BundledProfile.load(options.profile, options.probeSet)
    } catch (error: Exception) {
        // Only argument and state errors expose their message; other load failures print a fixed
        // text.
        val safe = if (error is IllegalArgumentException || error is IllegalStateException) "Invalid arguments/profile: ${error.message}" else "Invalid bundled profile"
        System.err.println(safe); exitProcess(2)
    }
    // Autoflush is off; each run flushes once after writing all of its lines.
    val output = PrintWriter(System.out, false, Charsets.UTF_8)
    val json = JsonLines(options.provider, cliVersion, bundled.hash)
    val metrics = Metrics(options.provider, bundled.profile.allProbes, cliVersion, bundled.hash)
    val root = Job(); val active = AtomicReference<ProbeSession?>(); val stopped = CountDownLatch(1)
    val server = try { options.metricsBind?.let { MetricsServer(it, metrics, options.intervalSeconds * 2 + 30) } } catch (e: Exception) { System.err.println("Cannot bind metrics listener"); exitProcess(2) }
    // The hook cannot stop main directly, so it cancels the job, closes resources, and waits for
    // main's finally.
    val hook = Thread({ root.cancel(); active.getAndSet(null)?.close(); server?.close(); stopped.await(5, TimeUnit.SECONDS) }, "netmode-shutdown")
    Runtime.getRuntime().addShutdownHook(hook)
    var failed = false
    try {
        runBlocking(root) {
            schedule(options) {
                val session = ProbeSession(); active.set(session)
                try {
                    // Checking after publishing the session means that a cancel landing before set
                    // throws here and the finally closes the session.
                    currentCoroutineContext().ensureActive()
                    val started = System.nanoTime(); val runId = UUID.randomUUID().toString()
                    val results = session.engine.run(bundled.profile.allProbes)
                    val completed = Instant.now(); val duration = (System.nanoTime() - started) / 1_000_000
                    metrics.record(results, completed, duration)
                    results.forEach { output.println(json.probe(it, runId, completed)) }
                    output.println(json.run(results, runId, completed, duration))
                    // A write failure becomes an IllegalStateException, which is reported below as
                    // a failed run with exit code 1.
                    output.flush(); check(!output.checkError()) { "Output closed" }
                } finally { active.compareAndSet(session, null); session.close() }
            }
        }
    } catch (error: CancellationException) {
        // Cancelled by shutdown.
    } catch (error: Exception) {
        System.err.println("CLI run failed")
        failed = true
    } finally {
        root.cancel(); active.getAndSet(null)?.close(); server?.close(); stopped.countDown()
        // removeShutdownHook throws once shutdown has begun, so its failure is ignored.
        runCatching { Runtime.getRuntime().removeShutdownHook(hook) }
    }
    if (failed) exitProcess(1)
}
