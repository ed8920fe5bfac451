package name.dortalio.netmode.core.classify

import name.dortalio.netmode.core.model.NetworkMode

/**
 * Pure transition logic for the mode-change notification + sound.
 *
 * Offline transitions update the baseline but post no alert; a visible alert is dismissed.
 */
object ModeChangeAnnouncer {

    /** Any classified-mode change to a different known mode. */
    fun shouldAnnounce(from: NetworkMode?, to: NetworkMode): Boolean =
        from != null && from != to && from.ladderLevel != null && to.ladderLevel != null

    /** Sound policy for an announced transition. */
    fun sound(from: NetworkMode, to: NetworkMode, onAnyChange: Boolean, onOpenReturn: Boolean): Boolean =
        onAnyChange || (onOpenReturn && to == NetworkMode.OPEN && from != NetworkMode.OPEN)

    /**
     * The baseline the next observation is judged against: the newest mode with a ladder level.
     * Observations without one keep [previous].
     */
    fun remember(previous: NetworkMode?, observed: NetworkMode): NetworkMode? =
        if (observed.ladderLevel != null) observed else previous

    /**
     * The alert for one observation, as a pure transition of [AlertState]. [alertVisible]
     * is whether the previously posted alert is still shown.
     */
    fun decide(state: AlertState, observed: NetworkMode, alertVisible: Boolean): AlertDecision {
        // A hidden alert counts as gone, so its starting mode is dropped.
        val displayed = state.shownFrom.takeIf { alertVisible }
        val baseline = remember(state.baseline, observed)
        if (observed.isOffline) {
            // Offline: keep the baseline, post nothing, and take down any visible alert.
            return AlertDecision(AlertState(baseline, shownFrom = null), show = null, cancel = displayed != null)
        }
        // This is judged against the old baseline, because the updated one already equals any
        // observed mode with a ladder level, so nothing would ever announce.
        val announce = shouldAnnounce(state.baseline, observed)
        return when {
            !announce ->
                AlertDecision(AlertState(baseline, shownFrom = displayed), show = null, cancel = false)
            observed == displayed ->
                // Back to the mode the visible alert started from: the change is undone, so dismiss it.
                AlertDecision(AlertState(baseline, shownFrom = null), show = null, cancel = true)
            else -> {
                // A visible alert keeps its original starting mode; otherwise start from the baseline.
                val from = displayed ?: state.baseline!!
                // The !! holds because announcing requires a non-null baseline. For example, with
                // an A→B alert still visible, observing C replaces it with A→C, and observing A
                // dismisses it.
                AlertDecision(AlertState(baseline, shownFrom = from), show = from to observed, cancel = false)
            }
        }
    }
}
