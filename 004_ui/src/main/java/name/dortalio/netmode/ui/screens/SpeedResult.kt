package name.dortalio.netmode.ui.screens

/** A single measured speed value with its display text. */
data class SpeedResult(
    val title: String,
    val mbps: Double?,
    val value: String,
    val caption: String,
)
