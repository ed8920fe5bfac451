package name.dortalio.netmode.core.classify

import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.ProbeResult

/**
 * Anti-false-downgrade logic. A single bad measurement must not put a user in
 * deep mode: it re-checks before a *downgrade* in the same network, and before
 * a [NetworkMode.BLACKOUT] verdict right after a network change.
 */
public object DowngradeConfirmation {
    /**
     * A repeat probe cycle is needed when the fresh [candidate] is *tougher*
     * than the current mode — within the same network only.
     */
    public fun needed(previous: NetworkMode?, candidate: NetworkMode, sameNetwork: Boolean): Boolean {
        // There is no repeat on a first run, or when either mode has no ladder level.
        val before = previous?.ladderLevel ?: return false
        val after = candidate.ladderLevel ?: return false
        // A lower ladder level counts as tougher. An equal or higher level, or a different
        // network, is accepted without a repeat.
        return sameNetwork && after < before
    }

    /**
     * After a real network change, repeat the cycle when the fresh verdict
     * claims [NetworkMode.BLACKOUT] but not every probe succeeded.
     */
    public fun neededAfterNetworkChange(
        candidate: NetworkMode,
        sameNetwork: Boolean,
        results: List<ProbeResult>,
    ): Boolean =
        !sameNetwork &&
            candidate == NetworkMode.BLACKOUT &&
            results.any { result -> !result.outcome.isSuccess }

    /** Probes worth re-running: every one that did not succeed, keeping original order. */
    public fun retryTargets(results: List<ProbeResult>): List<ProbeResult> =
        results.filterNot { it.outcome.isSuccess }

    /**
     * Merge a repeat cycle into the original: a success in the repeat overrides
     * a failure in the original; failures stand.
     */
    public fun merge(first: List<ProbeResult>, retry: List<ProbeResult>): List<ProbeResult> {
        // Only retry successes are kept, so a failed retry never replaces the original result.
        val recovered = retry.filter { it.outcome.isSuccess }.associateBy { it.spec.id }
        // This keeps the size and order of the first list. Retry results whose id is not in it are
        // dropped.
        return first.map { result -> recovered[result.spec.id] ?: result }
    }
}
