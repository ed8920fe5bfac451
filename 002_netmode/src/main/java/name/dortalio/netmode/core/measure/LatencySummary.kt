/*
 * Holds latency statistics from a probe run and derives the fraction of probes lost.
 */
package name.dortalio.netmode.core.measure

data class LatencySummary(
    val sent: Int,
    val received: Int,
    val minMs: Long,
    val avgMs: Long,
    val maxMs: Long,
    val jitterMs: Long,
    val stdDevMs: Long,
) {
    val lossRatio: Double
        get() =
            if (sent == 0) {
                // Reports zero loss when nothing was sent, avoiding division by zero; 10 sent and
                // 7 received gives 0.3.
                0.0
            } else {
                (sent - received).toDouble() / sent.toDouble()
            }
}
