/*
 * Classifies a window width into PHONE, RAIL or TWO_PANE; wide is true for the latter two.
 */
package name.dortalio.netmode.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ── ADAPTIVE LAYOUT ───────────────────────────────────────────────────────
enum class WindowClass {
    PHONE,      // < 600dp
    RAIL,       // 600–840dp
    TWO_PANE,   // ≥ 840dp
    ;
    val wide get() = this != PHONE
    companion object {
        val PRIMARY_PANE = 360.dp
        val RAIL_WIDTH = 80.dp
        /**
         * Upper bounds are exclusive, so exactly 600dp yields RAIL and exactly 840dp yields
         * TWO_PANE.
         */
        fun of(width: Dp) = when {
            width < 600.dp -> PHONE
            width < 840.dp -> RAIL
            else -> TWO_PANE
        }
    }
}
