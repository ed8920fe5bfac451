package name.dortalio.netmode.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Geometry tokens used across the app.
 */
object Dimens {
    // ── layout ───────────────────────────────────────────────────────────
    /** Screen side gutter. */
    val gutter: Dp = 16.dp
    /** The wide gutter. */
    val gutterWide: Dp = 24.dp
    /**
     * Same 16 dp as the screen gutter.
     */
    val cardPad: Dp = 16.dp
    val rowPadV: Dp = 12.dp
    /** The standard gap between tiles, rows and text lines. */
    val gap: Dp = 8.dp
    val sectionGap: Dp = 20.dp

    // ── corners ──────────────────────────────────────────────────────────
    val rCard: Dp = 20.dp
    val rSheet: Dp = 24.dp
    val rRow: Dp = 14.dp
    /**
     * Matches the card corner radius of 20 dp.
     */
    val rButton: Dp = 20.dp
    val rTile: Dp = 12.dp
    val rChip: Dp = 10.dp

    // ── bars, targets, rings ─────────────────────────────────────────────
    /** The top-bar height. */
    val topBar: Dp = 48.dp
    /** The minimum interactive touch target. */
    val touch: Dp = 48.dp
    /** The Check action button's height and minimum width. */
    val checkButtonHeight: Dp = 40.dp
    val checkButtonMinWidth: Dp = 168.dp
    /** The bottom navigation bar height. */
    val navBar: Dp = 64.dp
    /**
     * Ring diameters per layout, ordered minimal 72 < compact 84 < pro 96 < full 124.
     */
    val ringFull: Dp = 124.dp
    val ringCompact: Dp = 84.dp
    val ringMinimal: Dp = 72.dp
    val ringPro: Dp = 96.dp
    /**
     * Same 48 dp as the minimum touch target.
     */
    val categoryRow: Dp = 48.dp
    val statusDot: Dp = 8.dp
}
