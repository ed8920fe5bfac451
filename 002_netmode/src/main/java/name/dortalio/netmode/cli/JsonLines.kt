/*
 * Formats probe results as single-line JSON strings: one event per probe and one summary event per
 * run. Both kinds share provider, version and profile hash, and they carry the same core fields,
 * so one reader can parse either kind.
 */
package name.dortalio.netmode.cli

import java.time.Instant

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import name.dortalio.netmode.core.model.ProbeOutcome
import name.dortalio.netmode.core.model.ProbeResult

class JsonLines(private val provider: String, private val version: String, private val hash: String) {
    fun probe(result: ProbeResult, runId: String, timestamp: Instant): String = buildJsonObject {
        put("event", "probe"); put("schema_version", 1); put("timestamp_utc", timestamp.toString())
        put("run_id", runId); put("probe_id", result.spec.id); put("provider", provider)
        put("target", result.spec.targetHost()); put("outcome", result.outcome.id); put("reason", result.reason())
        put("latency_ms", result.latencyMs); put("http_status", result.httpStatus)
        // tls_warning is true only for a TLS_UNTRUSTED outcome.
        put("tls_warning", result.outcome == ProbeOutcome.TLS_UNTRUSTED); put("version", version); put("profile_hash", hash)
    }.toString()

    /**
     * The run event fills the shared fields with fixed values: an empty target, "completed" as
     * outcome and reason, a null HTTP status, and the total duration as latency.
     */
    fun run(results: List<ProbeResult>, runId: String, timestamp: Instant, durationMs: Long): String = buildJsonObject {
        put("event", "run"); put("schema_version", 1); put("timestamp_utc", timestamp.toString())
        put("run_id", runId); put("provider", provider); put("target", ""); put("outcome", "completed")
        put("reason", "completed"); put("latency_ms", durationMs); put("http_status", JsonNull)
        put("tls_warning", results.any { it.outcome == ProbeOutcome.TLS_UNTRUSTED }); put("version", version)
        put("profile_hash", hash); put("probe_count", results.size)
        // For 5 results where 3 outcomes report isSuccess, probe_count is 5 and success_count is
        // 3.
        put("success_count", results.count { it.outcome.isSuccess })
    }.toString()
}
