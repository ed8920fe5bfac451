package name.dortalio.netmode.core.probe

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import name.dortalio.netmode.core.model.ProbeOutcome
import name.dortalio.netmode.core.model.ProbeResult
import name.dortalio.netmode.core.model.ProbeSpec

/**
 * Runs a batch of probe targets concurrently, with a bounded parallelism cap.
 *
 * Each probe is wrapped in a hard ceiling enforced here, so no single target can hang the cycle.
 *
 * The transport is injected ([ProbeTransport]) so the orchestration is testable without real
 * sockets.
 */
class ProbeEngine(
    private val transport: ProbeTransport,
    private val config: ProbeConfig = ProbeConfig(),
    private val fallbackTransport: ProbeTransport? = null,
) {

    /** Probes [specs], preserving input order in the returned results. */
    suspend fun run(specs: List<ProbeSpec>): List<ProbeResult> {
        // Returning early matters because `all` is true on an empty list, so an empty primary
        // result would otherwise trigger a fallback run.
        if (specs.isEmpty()) return emptyList()
        val primary = runBatch(specs, transport)
        // Every primary result is an ERROR: re-probe the batch over the fallback route.
        if (fallbackTransport != null && primary.all { it.outcome == ProbeOutcome.ERROR }) {
            return runBatch(specs, fallbackTransport)
        }
        return primary
    }

    /** Runs one batch of probes over [route], bounded by parallelism and a hard ceiling. */
    private suspend fun runBatch(specs: List<ProbeSpec>, route: ProbeTransport): List<ProbeResult> {
        // Semaphore rejects fewer than one permit, so a zero or negative setting still runs one
        // probe at a time.
        val parallelism = config.parallelism.coerceAtLeast(1)
        val limiter = Semaphore(parallelism)
        return coroutineScope {
            // Every probe is started before any await, and awaiting in list order keeps results
            // aligned with specs.
            specs
                .map { spec ->
                    async {
                        limiter.withPermit {
                            probeWithDeadline(spec, route)
                        }
                    }
                }
                .map { it.await() }
        }
    }

    internal suspend fun probeWithDeadline(spec: ProbeSpec, route: ProbeTransport): ProbeResult =
        coroutineScope {
            // Run the transport on a detached job so the hard ceiling wins even when the transport
            // ignores coroutine cancellation. We cancel that detached job when the ceiling fires;
            // coroutine-aware transports honour the cancel promptly, blocking ones become dead work,
            // but the outer awaiter is released as soon as the ceiling elapses.
            val detached = async(Job()) { route.probe(spec, config) }
            try {
                // The timeout result reports the ceiling as its latency; with hardLimitMs 3000 it
                // says 3000.
                withTimeoutOrNull(config.hardLimitMs) { detached.await() } ?: ProbeResult(
                    spec = spec,
                    outcome = ProbeOutcome.TIMEOUT,
                    latencyMs = config.hardLimitMs,
                    detail = "hard timeout",
                )
            } finally {
                // This also runs when the caller is cancelled, because the detached job has no
                // parent that would cancel it.
                detached.cancel()
            }
        }
}
