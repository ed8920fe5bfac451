/*
 * One path's outcome; available requires a 2xx status and no failure.
 */
package name.dortalio.netmode.core.checks

data class ProxyPathResult(
    val durationMs: Long,
    val httpStatus: Int? = null,
    val failure: ProxyCheckFailure? = null,
) { val available get() = failure == null && httpStatus in 200..299 }
