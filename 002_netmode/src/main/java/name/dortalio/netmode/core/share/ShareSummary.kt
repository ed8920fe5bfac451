package name.dortalio.netmode.core.share

import name.dortalio.netmode.core.classify.CategoryStatus
import name.dortalio.netmode.core.model.TransportState
import name.dortalio.netmode.core.model.Verdict

/**
 * What a shared status says: the network, VPN, reachable ladder probes, categories, and the tiers,
 * which are shown only when no category has probes.
 */
data class ShareSummary(
    val network: TransportState,
    val vpn: Boolean,
    val reachable: Int,
    val total: Int,
    val categories: List<CategoryStatus>,
    val showTiers: Boolean,
    val tiers: List<ShareTier>,
) {
    companion object {
        fun of(verdict: Verdict, categories: List<CategoryStatus>): ShareSummary = ShareSummary(
            network = verdict.connection?.carrierTransport ?: verdict.transport,
            vpn = verdict.connection?.vpn ?: (verdict.transport == TransportState.VPN),
            reachable = verdict.reachableCount,
            total = verdict.probeCount,
            categories = categories,
            showTiers = categories.none { it.total > 0 },
            tiers = verdict.tierScores.map { ShareTier(it.title, it.passed, it.total, it.passes) },
        )
    }
}
