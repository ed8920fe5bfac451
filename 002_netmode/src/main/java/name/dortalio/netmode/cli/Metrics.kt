/*
 * Collects probe results from each run and renders them, with run-level counters, as Prometheus
 * text exposition. record is called once per completed run and updates the latest result per
 * probe, cumulative outcome counts, the run count and the last run's time and duration. render and
 * ready only read that state. All three are synchronized on the instance, so a scrape never sees a
 * half-recorded run.
 */
package name.dortalio.netmode.cli

import java.time.Instant

import name.dortalio.netmode.core.model.ProbeOutcome
import name.dortalio.netmode.core.model.ProbeResult
import name.dortalio.netmode.core.model.ProbeSpec

internal class Metrics(
    private val provider: String,
    private val specs: List<ProbeSpec>,
    private val version: String,
    private val hash: String,
) {
    /**
     * Pairs a result with its run's completion time in fractional epoch seconds.
     */
    private data class Last(val result: ProbeResult, val timestamp: Double)

    /**
     * Keyed by probe id, so it holds only the most recent result for each probe.
     */
    private val last = mutableMapOf<String, Last>()
    /**
     * Cumulative counts per (probe id, outcome) pair across all runs; they are never reset.
     */
    private val checks = mutableMapOf<Pair<String, ProbeOutcome>, Long>()
    private var runs = 0L
    /**
     * Null until the first record call; ready and the run gauges depend on this.
     */
    private var completed: Double? = null
    private var duration: Double? = null

    @Synchronized
    fun record(results: List<ProbeResult>, timestamp: Instant, durationMs: Long) {
        // A run must report results for exactly the configured probes.
        require(results.size == specs.size && results.map { it.spec.id }.toSet() == specs.map { it.id }.toSet())
        // Fractional seconds, e.g. epochSecond 10 and nano 250_000_000 give 10.25.
        val ts = timestamp.epochSecond + timestamp.nano / 1_000_000_000.0
        for (result in results) {
            last[result.spec.id] = Last(result, ts)
            val key = result.spec.id to result.outcome
            // A missing key starts the count at zero.
            checks[key] = (checks[key] ?: 0L) + 1L
        }
        runs++
        completed = ts
        // For example, 1500 ms becomes 1.5 seconds.
        duration = durationMs / 1_000.0
    }

    @Synchronized
    fun ready(now: Instant, staleSeconds: Long): Boolean {
        val value = completed ?: return false
        // Ready when the last run is at most staleSeconds old, e.g. completed 100.0, now 160.0,
        // stale 60 gives 60.0 <= 60, so ready.
        return now.epochSecond + now.nano / 1_000_000_000.0 - value <= staleSeconds
    }

    @Synchronized
    fun render(): String {
        val out = StringBuilder()
        listOf("expected", "success", "latency_seconds", "http_status_code", "completed_timestamp_seconds", "result_info")
            .forEach { out.type("netmode_probe_$it", "gauge") }
        out.type("netmode_probe_checks_total", "counter")
        out.type("netmode_run_completed_timestamp_seconds", "gauge")
        out.type("netmode_run_duration_seconds", "gauge")
        out.type("netmode_runs_total", "counter")
        out.type("netmode_build_info", "gauge")

        for (spec in specs) {
            val labels = "provider=${quote(provider)},probe_id=${quote(spec.id)},target=${quote(spec.targetHost())}"
            // Emitted for every configured probe even before it has a result, so absent data stays
            // visible.
            out.sample("netmode_probe_expected", labels, 1)
            val latest = last[spec.id]
            if (latest != null) {
                out.sample("netmode_probe_success", labels, if (latest.result.outcome.isSuccess) 1 else 0)
                out.sample("netmode_probe_latency_seconds", labels, latest.result.latencyMs / 1_000.0)
                // A null HTTP status is exported as 0.
                out.sample("netmode_probe_http_status_code", labels, latest.result.httpStatus ?: 0)
                out.sample("netmode_probe_completed_timestamp_seconds", labels, latest.timestamp)
                out.sample("netmode_probe_result_info", "$labels,outcome=${quote(latest.result.outcome.id)},reason=${quote(latest.result.reason())},tls_warning=${quote((latest.result.outcome == ProbeOutcome.TLS_UNTRUSTED).toString())}", 1)
            }
            // Every outcome gets a counter line, at zero when never seen, so each series exists
            // from the start.
            for (outcome in ProbeOutcome.entries) {
                out.sample("netmode_probe_checks_total", "$labels,outcome=${quote(outcome.id)}", checks[spec.id to outcome] ?: 0L)
            }
        }
        val providerLabel = "provider=${quote(provider)}"
        // Run-level gauges are left out until the first run is recorded.
        completed?.let { out.sample("netmode_run_completed_timestamp_seconds", providerLabel, it) }
        duration?.let { out.sample("netmode_run_duration_seconds", providerLabel, it) }
        out.sample("netmode_runs_total", providerLabel, runs)
        out.sample("netmode_build_info", "$providerLabel,version=${quote(version)},profile_hash=${quote(hash)}", 1)
        return out.toString()
    }

    // Escapes a label value for the Prometheus text format.
    private fun quote(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""

    private fun StringBuilder.type(name: String, kind: String) {
        append("# TYPE $name $kind\n")
    }

    private fun StringBuilder.sample(name: String, labels: String, value: Number) {
        append(name).append('{').append(labels).append("} ").append(value).append('\n')
    }
}
