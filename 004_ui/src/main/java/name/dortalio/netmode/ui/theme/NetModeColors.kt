package name.dortalio.netmode.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The surface, text, line and chrome colors of one palette, as one immutable
 * set. [Dark] and [Light] are the two palettes.
 */
data class NetModeColors(
    val dark: Boolean,
    /** Screen background. */
    val bg: Color,
    /** Default container: cards, list rows, inputs, chips, pills. */
    val surface: Color,
    /** Secondary wash. */
    val surface2: Color,
    /** Heading text. */
    val text: Color,
    /** Secondary readable text: metadata, descriptions, units. */
    val text2: Color,
    /** Hairline borders and card edges. */
    val line: Color,
    /** Header color. */
    val header: Color,
    /** Fill of prominent buttons; matches [text] in both palettes. */
    val button: Color,
    /** Label/icon drawn on [button]. */
    val onButton: Color,
    /** Bottom navigation bar. */
    val navBar: Color,
    /** The active nav pill's fill. */
    val navPill: Color,
    /** The focus ring. */
    val focus: Color,
    /** The scrim behind a modal surface. */
    val scrim: Color,
) {
    companion object {
        /**
         * In Dark, button, text and focus share one value, onButton equals bg, and navPill equals
         * line; change each group together. Scrim alpha 0x99 is 153/255, about 60% black.
         */
        val Dark = NetModeColors(
            dark = true,
            bg = Color(0xFF0F1115),
            surface = Color(0xFF181B21),
            surface2 = Color(0xFF20242B),
            text = Color(0xFFECEBE6),
            text2 = Color(0xFF9A9993),
            line = Color(0xFF262A31),
            header = Color(0xFFFFFFFF),
            button = Color(0xFFECEBE6),
            onButton = Color(0xFF0F1115),
            navBar = Color(0xFF13161B),
            navPill = Color(0xFF262A31),
            focus = Color(0xFFECEBE6),
            scrim = Color(0x99000000),
        )

        /**
         * In Light, button, text, header and focus share one value, and onButton equals surface.
         * Scrim alpha 0x66 is 102/255, about 40% of the text color rather than black.
         */
        val Light = NetModeColors(
            dark = false,
            bg = Color(0xFFF4F5F7),
            surface = Color(0xFFFFFFFF),
            surface2 = Color(0xFFEEF0F3),
            text = Color(0xFF15171B),
            text2 = Color(0xFF6A6D74),
            line = Color(0xFFE2E4E8),
            header = Color(0xFF15171B),
            button = Color(0xFF15171B),
            onButton = Color(0xFFFFFFFF),
            navBar = Color(0xFFFFFFFF),
            navPill = Color(0xFFE6E8EC),
            focus = Color(0xFF15171B),
            scrim = Color(0x6615171B),
        )
    }
}
