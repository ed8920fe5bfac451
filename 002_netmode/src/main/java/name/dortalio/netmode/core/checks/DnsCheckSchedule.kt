/*
 * Throttles DNS checks to one per INTERVAL_MS per network key.
 */
package name.dortalio.netmode.core.checks

object DnsCheckSchedule {
    /** Minimum time between checks on the same network. */
    const val INTERVAL_MS: Long = 10 * 60_000L

    /**
     * Never due while running; otherwise a force, a new key, a zero attemptedAt, 10 minutes
     * elapsed or a clock going backwards allows it.
     */
    fun due(
        previousKey: String?,
        key: String,
        attemptedAt: Long,
        now: Long,
        running: Boolean,
        force: Boolean,
    ): Boolean = !running && (
        force ||
            previousKey != key ||
            attemptedAt == 0L ||
            now - attemptedAt >= INTERVAL_MS ||
            now < attemptedAt
        )
}
