package name.dortalio.netmode.ui.components

import androidx.compose.ui.graphics.Color

// ── one tier: passed of total, measured against a threshold ──────────
data class TierRow(val title: String, val passed: Int, val total: Int,
                            val threshold: Double, val color: Color) {
    /**
     * Zero total never passes rather than dividing by zero; 3 of 4 meets 0.75.
     */
    val passes: Boolean get() = total > 0 && passed.toDouble() / total >= threshold
}
