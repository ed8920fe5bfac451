/*
 * Tracks how long the current state keeps satisfying a watched direction, and fires once that has
 * lasted DWELL_MS. Each observe call returns a new copy, which the caller must keep and use for
 * the next call.
 */
package name.dortalio.netmode.core.classify

import name.dortalio.netmode.core.model.SimpleStateId

data class BellWatch(
    val direction: BellDirection,
    val since: Long? = null,
    val state: SimpleStateId? = null,
) {
    val dueAt: Long? get() = since?.let { it + DWELL_MS }

    fun observe(current: SimpleStateId?, now: Long): BellStep {
        // Leaving the watched direction resets the dwell timer.
        if (!direction.satisfiedBy(current)) return BellStep.Waiting(copy(since = null, state = null))
        val start = since ?: now
        // Example: with start 1000 and now 11000 the difference is 10000, which reaches DWELL_MS,
        // so it fires.
        return if (now - start >= DWELL_MS) {
            BellStep.Fired(direction, current!!, start)
        } else {
            BellStep.Waiting(copy(since = start, state = current))
        }
    }

    companion object {
        const val DWELL_MS = 10_000L
        fun arm(current: SimpleStateId?): BellWatch = BellWatch(BellDirection.offeredIn(current))
    }
}
