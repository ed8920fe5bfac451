/*
 * Samples latency and DNS time for every public target of a speed plan in one-second rounds,
 * optionally while a background download keeps the link busy. The sampling loop and the load job
 * share a MutableStateFlow of QualityLoad, so each probe can tell whether the download advanced
 * while it ran. Each round adds its points to a new QualityRun copy and reports it through update;
 * however the run ends, the load job is stopped and a final update with running false follows.
 */
package name.dortalio.netmode.core.measure

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import name.dortalio.netmode.core.currentTimeMillis

object QualityRunner {
    suspend fun run(plan: SpeedPlan, transport: QualityTransport, durationSeconds: Int, withLoad: Boolean = false, update: (QualityRun) -> Unit = {}): QualityRun = coroutineScope {
        require(durationSeconds in 5..QualityPlans.MAX_SECONDS) { "duration must be 5..1800 seconds" }
        val targets = QualityPlans.targets(plan)
        require(targets.isNotEmpty()) { "no public targets in speed plan" }
        // Elapsed time and the load deadline use the transport's monotonic clock, while the run's
        // own timestamp uses wall-clock time.
        val started = transport.monotonicMs()
        val loadState = MutableStateFlow(QualityLoad())
        var run = QualityRun(currentTimeMillis(), plan.id, durationSeconds, running = true)
        // Optional background download that keeps the link busy while latency is sampled.
        val loadJob = if (withLoad) plan.downloads.firstOrNull()?.let { target -> launch { delay(minOf(10_000L, durationSeconds * 250L)); val deadline = minOf(started + durationSeconds * 1_000L, transport.monotonicMs() + 10_000L); try { while (loadState.value.bytes < QualityPlans.MAX_LOAD_BYTES && transport.monotonicMs() < deadline) { loadState.update { it.copy(active = true) }; val beforeBytes = loadState.value.bytes; withTimeoutOrNull((deadline - transport.monotonicMs()).coerceAtLeast(1)) { transport.download(target, minOf(target.bytes, QualityPlans.MAX_LOAD_BYTES - beforeBytes)) { bytes -> loadState.update { it.copy(bytes = it.bytes + bytes) } } }; if (loadState.value.bytes == beforeBytes) break } } finally { loadState.update { it.copy(active = false) } } } } else null
		// The load job waits min(10 s, duration × 250 ms) and then downloads for at most 10 s; for
		// a 20 s run that is from 5 s to 15 s. A download that adds no bytes ends it early.
		try {
        update(run)
        while (transport.monotonicMs() - started < durationSeconds * 1_000L) {
            // Checking before probing keeps a new round from starting on a changed network, and
            // the stop reason stays in the result.
            if (transport.networkChanged()) { run = run.copy(stopReason = "network_changed"); break }
            val roundStarted = transport.monotonicMs()
            val points = targets.map { target -> async {
                val before = loadState.value
                val offset = transport.monotonicMs() - started
                val observation = transport.observe(target)
                val after = loadState.value
                // A point counts as loaded only if the download was active and progressing during the probe.
                QualityPoint(target, offset, observation.latencyMs, observation.dnsMs, before.active && after.active && after.bytes > before.bytes)
            } }.awaitAll()
            // A change seen after probing drops that round's points, so a round that spans a
            // switch is never recorded.
            if (transport.networkChanged()) { run = run.copy(stopReason = "network_changed"); break }
            run = run.copy(points = run.points + points, loadBytes = loadState.value.bytes)
            update(run)
            // Sleeps for the rest of the one-second round; a round that ran over still waits 1 ms.
            delay((1_000L - (transport.monotonicMs() - roundStarted)).coerceAtLeast(1))
        }
		} finally {
			// NonCancellable lets the load job be stopped and joined even when the run is
			// cancelled, so the final loadBytes is read only after the download can add no more.
			withContext(NonCancellable) { loadJob?.cancelAndJoin() }; run = run.copy(loadBytes = loadState.value.bytes, running = false); update(run)
		}
        run
    }
}
