package name.dortalio.netmode.core.model

/**
 * Per-step timing of a probe in milliseconds; a step without a value is null.
 */
data class ProbeTiming(val dnsMs: Long? = null, val connectMs: Long? = null, val responseMs: Long? = null)
