package name.dortalio.netmode.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The chip palette: seven hues, each with five shades (50, 100, 400, 600, 800).
 *
 * ### Pairings
 *
 * Disc and pill pick their shades by mode: light = 50 fill with a 600 glyph
 * or 800 pill label, dark = 800 fill with a 100 glyph or label.
 */
enum class Ramp(val c50: Color, val c100: Color, val c400: Color, val c600: Color, val c800: Color) {
    /**
     * Arguments run 50, 100, 400, 600, 800, lightest to darkest; swapping two shifts every
     * pairing. disc and pillBackground read the same shade, so editing c50 or c800 changes both.
     */
    RED(Color(0xFFFCEBEB), Color(0xFFF7C1C1), Color(0xFFE24B4A), Color(0xFFA32D2D), Color(0xFF791F1F)),
    AMBER(Color(0xFFFAEEDA), Color(0xFFFAC775), Color(0xFFBA7517), Color(0xFF854F0B), Color(0xFF633806)),
    CORAL(Color(0xFFFAECE7), Color(0xFFF5C4B3), Color(0xFFD85A30), Color(0xFF993C1D), Color(0xFF712B13)),
    GREEN(Color(0xFFEAF3DE), Color(0xFFC0DD97), Color(0xFF639922), Color(0xFF3B6D11), Color(0xFF27500A)),
    TEAL(Color(0xFFE1F5EE), Color(0xFF9FE1CB), Color(0xFF1D9E75), Color(0xFF0F6E56), Color(0xFF085041)),
    GRAY(Color(0xFFF1EFE8), Color(0xFFD3D1C7), Color(0xFF888780), Color(0xFF5F5E5A), Color(0xFF444441)),
    BLUE(Color(0xFFE6F1FB), Color(0xFFB5D4F4), Color(0xFF378ADD), Color(0xFF185FA5), Color(0xFF0C447C)),
    /**
     * The semicolon ends the entry list; Kotlin requires it before the member functions below.
     */
    ;

    /** Disc fill: flips direction with the mode. */
    fun disc(dark: Boolean): Color = if (dark) c800 else c50

    /** Glyph or wordmark drawn on [disc]. */
    fun discIcon(dark: Boolean): Color = if (dark) c100 else c600

    /** Small-pill fill. Matches [disc]. */
    fun pillBackground(dark: Boolean): Color = if (dark) c800 else c50

    /** Small-pill label, inverted against [pillBackground]. */
    fun pillText(dark: Boolean): Color = if (dark) c100 else c800
}
