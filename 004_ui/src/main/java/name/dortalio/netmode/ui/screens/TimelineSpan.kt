package name.dortalio.netmode.ui.screens

import name.dortalio.netmode.core.model.SimpleStateId

/** One contiguous band of the connectivity strip, fractions of the window. */
data class TimelineSpan(
    val state: SimpleStateId?,
    val from: Float,
    val to: Float,
)
