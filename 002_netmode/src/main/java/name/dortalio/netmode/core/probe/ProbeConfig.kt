package name.dortalio.netmode.core.probe

/**
 * Limits of one probe batch: how many probes run at once, the hard ceiling per probe enforced by
 * [ProbeEngine], and the connect and read timeouts the transport applies.
 */
data class ProbeConfig(
    val parallelism: Int = 6,
    val hardLimitMs: Long = 15_000L,
    val connectTimeoutMs: Int = 5_000,
    val readTimeoutMs: Int = 5_000,
    val userAgent: String = "NetMode",
)
