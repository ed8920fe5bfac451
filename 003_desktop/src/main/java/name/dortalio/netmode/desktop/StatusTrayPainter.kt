/*
 * Draws a tray icon as an optional filled circle, optionally outlined, then the symbol tinted with
 * the ink color inside a platform-dependent margin.
 */
package name.dortalio.netmode.desktop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter

internal class StatusTrayPainter(
    private val symbol: Painter,
    private val platform: TrayPlatform,
    private val background: Color?,
    private val ink: Color,
    private val outlined: Boolean,
) : Painter() {
    override val intrinsicSize = Size(22f, 22f)

    override fun DrawScope.onDraw() {
        background?.let { color ->
            val radius = (size.minDimension - 1f) / 2f
            drawCircle(color = color, radius = radius)
            if (outlined) drawCircle(color = ink, radius = radius, style = Stroke(width = 1f))
        }
        // For a 22-pixel icon the inset is 2 on macOS and about 3.5 elsewhere.
        val inset = size.minDimension * if (platform == TrayPlatform.MAC) 1f / 11f else 0.16f
        drawContext.transform.inset(inset, inset, inset, inset)
        try {
            with(symbol) { draw(size, colorFilter = ColorFilter.tint(ink)) }
        } finally {
            // Undoes the inset even if drawing throws, so later drawing is not shifted.
            drawContext.transform.inset(-inset, -inset, -inset, -inset)
        }
    }
}
