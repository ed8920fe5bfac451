package name.dortalio.netmode.core.classify

import name.dortalio.netmode.core.currentTimeMillis
import name.dortalio.netmode.core.model.FailureMechanism
import name.dortalio.netmode.core.model.LinkState
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.ProbeOutcome
import name.dortalio.netmode.core.model.ProbeResult
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.TierScore
import name.dortalio.netmode.core.model.TransportState
import name.dortalio.netmode.core.model.Verdict

/**
 * Classifies the evidence from one run into a [Verdict].
 *
 * A run walks the profile's ladder of mode-tiers.  A tier *passes* according
 * to its minimum success ratio; probes without a result are left out of its
 * score.  The overall mode is the **outermost passing tier**; a failing tier
 * inside it marks the verdict as an anomaly.
 */
class ModeClassifier {

    fun classify(
        profile: RegionProfile,
        transport: TransportState,
        results: List<ProbeResult>,
        captiveResult: ProbeResult? = null,
        checkedAt: Long = currentTimeMillis(),
        durationMs: Long = 0L,
        link: LinkState = LinkState.UNKNOWN,
        simLabel: String? = null,
    ): Verdict {
        // Scores are computed before any short-circuit, so even offline and captive verdicts carry
        // the full tier scores.
        val scores = score(profile, results)
        fun verdict(
            mode: NetworkMode,
            tierId: String?,
            anomaly: Boolean = false,
            mechanism: FailureMechanism? = null,
        ) = Verdict(
            mode = mode,
            profileId = profile.id,
            tierId = tierId,
            transport = transport,
            checkedAt = checkedAt,
            durationMs = durationMs,
            tierScores = scores,
            results = results,
            ladderAnomaly = anomaly,
            link = link,
            simLabel = simLabel,
            personalIds = profile.extraProbes.map { it.id }.toSet(),
            mechanism = mechanism,
            standaloneIds = profile.standaloneProbes.map { it.id }.toSet(),
        )

        // --- Short-circuits that do not depend on probe evidence -----------
        // Offline wins first, then captive (probes have nothing to say
        // behind a portal), then the no-evidence case.
        if (transport == TransportState.NONE) return verdict(offlineMode(link), null)
        // A null captive result never triggers this branch, so callers that skip the captive check
        // fall through to probe evidence.
        if (transport.captivePossible() && captiveResult?.outcome == ProbeOutcome.UNEXPECTED_RESPONSE) {
            return verdict(NetworkMode.CAPTIVE_PORTAL, null)
        }
        // True also when the profile has no tiers, or when only standalone probes returned
        // results.
        if (scores.none { it.total > 0 }) return verdict(NetworkMode.UNKNOWN, null) // no usable probes

        // --- Find the outermost passing tier -------------------------------
        val topPass = scores.indexOfLast { it.passes }
        if (topPass < 0) {
            val outcomes = ladderOutcomes(profile, results)
            if (outcomes.all { it == ProbeOutcome.ERROR }) {
                // Every ladder probe failed locally: that says nothing about
                // the network, so never report BLACKOUT for it.
                return verdict(NetworkMode.UNKNOWN, null)
            }
            // Nothing of the ladder works.  A mechanism is named only when
            // the outcomes agree on one.
            val mechanism = mechanism(transport, outcomes)
            // Operator stubs imitate a reply to every request, so on a
            // transport that may have a portal the stub is reported as the
            // captive portal.
            if (mechanism == FailureMechanism.OPERATOR_STUB && transport.captivePossible()) {
                // Reported without a mechanism, unlike the BLACKOUT return below.
                return verdict(NetworkMode.CAPTIVE_PORTAL, null)
            }
            return verdict(NetworkMode.BLACKOUT, null, mechanism = mechanism)
        }
        // Tiers run from inner (index 0) to outer, so the highest passing index is the outermost
        // passing tier.
        val chosen = scores[topPass]
        // With tiers pass, fail, pass, the outer tier is chosen and the failing tier at index 1
        // flags an anomaly.
        val anomaly = scores.take(topPass).any { !it.passes }
        return verdict(chosen.mode, chosen.tierId, anomaly)
    }

    /**
     * Airplane mode takes precedence when both flags are set.
     */
    private fun offlineMode(link: LinkState): NetworkMode = when {
        link.airplaneMode -> NetworkMode.AIRPLANE
        link.radiosOff -> NetworkMode.RADIOS_OFF
        else -> NetworkMode.NO_NETWORK
    }

    /** Outcomes of the probes on the ladder, none of the standalone extras. */
    private fun ladderOutcomes(
        profile: RegionProfile,
        results: List<ProbeResult>,
    ): List<ProbeOutcome> {
        val ladderIds = profile.tiers.flatMap { tier -> tier.probes.map { it.id } }.toSet()
        return results.filter { it.spec.id in ladderIds }.map { it.outcome }
    }

    /**
     * No else branch, so adding a TransportState constant will not compile until it is placed
     * here.
     */
    private fun TransportState.captivePossible(): Boolean = when (this) {
        TransportState.WIFI,
        TransportState.ETHERNET,
        TransportState.USB,
        TransportState.BLUETOOTH,
        TransportState.OTHER,
        -> true
        TransportState.CELLULAR,
        TransportState.VPN,
        TransportState.NONE,
        -> false
    }

    private fun score(profile: RegionProfile, results: List<ProbeResult>): List<TierScore> {
        // With duplicate probe ids, only the last result is scored, while ladderOutcomes keeps
        // every duplicate.
        val byId = results.associateBy { it.spec.id }
        return profile.tiers.map { tier ->
            val tierResults = tier.probes.mapNotNull { byId[it.id] }
            TierScore(
                tierId = tier.id,
                mode = tier.mode,
                title = tier.title,
                passed = tierResults.count { it.outcome.isSuccess },
                total = tierResults.size,
                minSuccessRatio = tier.minSuccessRatio,
            )
        }
    }

    private fun mechanism(
        transport: TransportState,
        outcomes: List<ProbeOutcome>,
    ): FailureMechanism? {
        // Too few outcomes are ambiguous; many failing the same way are a
        // mechanism.
        if (outcomes.size < MIN_EVIDENCE) return null
        // VPN is tested first, so over a VPN a run of all stub replies names no mechanism, and off
        // a VPN all silence names none either.
        return when {
            // Every outcome: silence.  Over a tunnel it is the VPN's own death.
            transport == TransportState.VPN && outcomes.all { it.isSilence } ->
                FailureMechanism.DEAD_TUNNEL

            // Every outcome: a stub reply.  The operator is intercepting
            // everything.
            transport != TransportState.VPN && outcomes.all {
                it == ProbeOutcome.UNEXPECTED_RESPONSE
            } -> FailureMechanism.OPERATOR_STUB

            else -> null
        }
    }

    private companion object {
        /** Minimum number of ladder outcomes needed to name a failure mechanism. */
        const val MIN_EVIDENCE = 3
    }
}
