/*
 * Holds one immutable snapshot of the desktop app's network state, settings, in-progress flags and
 * latest speed and tech results; every field has a default, so DesktopStatus() is the empty
 * starting state.
 */
package name.dortalio.netmode.desktop

import name.dortalio.netmode.core.classify.CategoryStatus
import name.dortalio.netmode.core.measure.SpeedResult
import name.dortalio.netmode.core.model.NetEvent
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.Verdict

/**
 * Each running flag pairs with a result field, and those results stay null until one is produced.
 */
data class DesktopStatus(
    val mode: NetworkMode = NetworkMode.UNKNOWN,
    val verdict: Verdict? = null,
    val categories: List<CategoryStatus> = emptyList(),
    val events: List<NetEvent> = emptyList(),
    val checks: Map<Long, Verdict> = emptyMap(),
    val settings: DesktopSettings = DesktopSettings(),
    val checking: Boolean = false,
    val speedRunning: Boolean = false,
    val speed: SpeedResult? = null,
    val techRunning: Boolean = false,
    val tech: Map<String, String>? = null,
    val error: String? = null,
)
