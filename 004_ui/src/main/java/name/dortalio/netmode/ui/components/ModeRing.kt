/*
 * Draws a circular status indicator for a network mode: a Box holds a Canvas that paints ring arcs
 * and a center disc, with a tinted vector icon stacked on top. Stroke width and disc size come
 * from RingGeometry using the segment count chosen by the pro flag, and colors come from the
 * ModeVisuals ramp for the mode and profile. An infinite transition feeds a rotating angle into
 * the Canvas only while checking with motion allowed. The Box carries the accessibility label, so
 * the icon itself has no description.
 */
package name.dortalio.netmode.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.ui.mode.LocalRotateWhitelistIcon
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.Motion
import name.dortalio.netmode.ui.theme.NetModeColors

/**
 * Sweep of the spinning check arc in degrees, one sixth of the circle.
 */
private const val CHECK_ARC_DEG = 60f
/**
 * Icon side as a fraction of the disc diameter; a 100 dp disc gives a 42 dp icon.
 */
private const val ICON_SHARE = 0.42f

/**
 * Stroked ring split into arcs computed by [RingGeometry], with a disc and the mode's status icon
 * at the center. While checking, a spinning arc is drawn over the ring, or a dashed circle when
 * motion is reduced.
 */
@Composable
fun ModeRing(
    mode: NetworkMode,
    profile: RegionProfile,
    colors: NetModeColors,
    language: String,
    modifier: Modifier = Modifier,
    diameter: Dp = Dimens.ringFull,
    pro: Boolean = false,
    checking: Boolean = false,
    reduceMotion: Boolean = false,
) {
    val segmentCount = if (pro) ModeVisuals.PRO_SEGMENTS else ModeVisuals.SIMPLE_SEGMENTS
    val strokeWidth = RingGeometry.thickness(diameter, segmentCount)
    val disc = RingGeometry.discDiameter(diameter, segmentCount)
    val ramp = ModeVisuals.ramp(mode, profile)
    val description = ModeVisuals.accessibilityLabel(mode, profile, pro, language)
    // The angle runs linearly from 0 to 360 over Motion.SPIN and then restarts; a null spin tells
    // the Canvas to draw the static dashed circle instead.
    val spin = if (checking && !reduceMotion) {
        val transition = rememberInfiniteTransition(label = "ring-spin")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(Motion.SPIN, easing = LinearEasing)),
            label = "ring-spin-angle",
        ).value
    } else {
        null
    }
    Box(
        modifier = modifier.size(diameter).semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(diameter)) {
            val w = strokeWidth.toPx()
            // Stroke width for the current segment, 2 dp wider than the rest.
            val hi = w + 2.dp.toPx()
            // The radius is inset by half the wider stroke so even the thickened arc stays inside
            // the canvas; a 200 px canvas with w = 20 px and 2 dp = 6 px gives hi = 26 and r = 100
            // - 13 = 87.
            val r = (size.minDimension / 2f) - hi / 2f
            // One bounding square shared by every arc so all strokes follow the same centerline
            // circle.
            val topLeft = Offset(center.x - r, center.y - r)
            val arcSize = Size(r * 2, r * 2)
            // Pixel radius and stroke are passed so the computed arcs match what is drawn here.
            val segments = RingGeometry.segments(
                mode = mode,
                profile = profile,
                segments = segmentCount,
                dark = colors.dark,
                line = colors.line,
                radiusPx = r,
                strokePx = w,
            )
            segments.forEach { segment ->
                drawArc(
                    color = segment.color,
                    startAngle = segment.startDeg,
                    sweepAngle = segment.sweepDeg,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = if (segment.current) hi else w, cap = StrokeCap.Round),
                )
            }
            if (checking) {
                // Reaching the else branch while checking means reduceMotion is set.
                if (spin != null) {
                    // drawArc measures 0° at three o'clock and grows clockwise, so -90 starts the
                    // arc at twelve o'clock; a spin of 90 moves the start to three o'clock.
                    drawArc(
                        color = colors.text.copy(alpha = 0.85f),
                        startAngle = -90f + spin,
                        sweepAngle = CHECK_ARC_DEG,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = w, cap = StrokeCap.Round),
                    )
                } else {
                    // Drawn on the same radius as the ring, with 3 dp dashes and 3 dp gaps.
                    drawCircle(
                        color = colors.text2,
                        radius = r,
                        style = Stroke(
                            width = 2.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(3.dp.toPx(), 3.dp.toPx()),
                            ),
                        ),
                    )
                }
            }
            // Painted last so the disc covers anything drawn under its area.
            drawCircle(color = ramp.disc(colors.dark), radius = disc.toPx() / 2f)
        }
        // Centered over the Canvas by the Box; its rotation also depends on the
        // LocalRotateWhitelistIcon composition local.
        Image(
            painter = rememberVectorPainter(ModeVisuals.statusIcon(mode)),
            contentDescription = null,
            modifier = Modifier
                .size(disc * ICON_SHARE)
                .rotate(ModeVisuals.statusIconRotation(mode, LocalRotateWhitelistIcon.current)),
            colorFilter = ColorFilter.tint(ramp.discIcon(colors.dark)),
        )
    }
}
