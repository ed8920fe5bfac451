/*
 * Carries the network mode, verdict, checking flag, last check time and category statuses together
 * as one immutable value.
 */
package name.dortalio.netmode.ui.mode

import name.dortalio.netmode.core.classify.CategoryStatus
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.ProbeSpec
import name.dortalio.netmode.core.model.Verdict

/**
 * The verdict may be null, and personalProbes stays null unless it is passed.
 */
data class StatusInput(
    val mode: NetworkMode,
    val verdict: Verdict?,
    val checking: Boolean,
    val lastCheckedAt: Long,
    val categories: List<CategoryStatus>,
    val personalProbes: List<ProbeSpec>? = null,
)
