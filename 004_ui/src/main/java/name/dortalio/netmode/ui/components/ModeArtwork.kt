/*
 * Renders the artwork for a network mode. It shows an illustration from ModeVisuals when
 * LocalIllustratedHomeIcon allows it and one exists, and otherwise hands off to ModeRing. While
 * checking, the illustration pulses in scale and a canvas draws over it: either a rotating
 * 60-degree arc over a faint ring, or a static dashed ring when motion is reduced. A single
 * infinite-transition phase drives both the scale and the arc angle, so the two stay in step.
 * Accessibility text comes from ModeVisuals and UiTexts in the given language.
 */
package name.dortalio.netmode.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.mode.UiTexts
import name.dortalio.netmode.ui.theme.NetModeColors
import org.jetbrains.compose.resources.painterResource

/**
 * Defaults to true, so illustrations are used unless a provider sets this to false. Because it is
 * a static local, changing it recomposes the whole provided subtree.
 */
val LocalIllustratedHomeIcon = staticCompositionLocalOf { true }

@Composable
fun ModeArtwork(
    mode: NetworkMode,
    profile: RegionProfile,
    colors: NetModeColors,
    language: String,
    size: Dp,
    checking: Boolean = false,
    reduceMotion: Boolean = false,
    pro: Boolean = false,
) {
    // Without an illustration, fall back to the drawn ring.
    val illustration = if (LocalIllustratedHomeIcon.current) {
        ModeVisuals.illustration(mode, profile)
    } else {
        null
    } ?: run {
        ModeRing(
            mode,
            profile,
            colors,
            language,
            diameter = size,
            pro = pro,
            checking = checking,
            reduceMotion = reduceMotion,
        )
        return
    }
    // pulse is null when not checking or when reduceMotion is set. That null later selects both
    // the unscaled image and the static dashed ring. Otherwise the phase runs from 0 to 1 over
    // 2400 ms and then restarts.
    val pulse = if (checking && !reduceMotion) {
        rememberInfiniteTransition(label = "artwork-check").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(2400, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "artwork-check-phase",
        )
    } else {
        null
    }

    Box(
        modifier = Modifier
            .size(size)
            .semantics {
                contentDescription = ModeVisuals.accessibilityLabel(mode, profile, pro, language)
                if (checking) stateDescription = UiTexts.CHECKING.resolve(language)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(illustration),
            contentDescription = null,
            modifier = Modifier.matchParentSize().graphicsLayer {
                // pulse is read inside graphicsLayer, so each frame's change stays in the layer
                // instead of recomposing. The scale is 0.97 + 0.03·cos(2π·phase): phase 0 gives
                // 1.0 and phase 0.5 gives 0.94. The image therefore only shrinks and never grows
                // past its box.
                val scale = pulse?.value?.let { phase ->
                    0.97f + 0.03f * cos(2 * PI * phase).toFloat()
                } ?: 1f
                scaleX = scale
                scaleY = scale
            },
        )
        if (checking) {
            Canvas(modifier = Modifier.matchParentSize()) {
                if (pulse != null) {
                    val stroke = 2.dp.toPx()
                    // The radius is inset by a full stroke width so the centred 2 dp stroke stays
                    // inside the canvas. For example, a 48 dp box gives a 22 dp radius.
                    val radius = this.size.minDimension / 2f - stroke
                    drawCircle(
                        color = colors.text2.copy(alpha = 0.20f),
                        radius = radius,
                        style = Stroke(width = stroke),
                    )
                    // Compose measures angles clockwise from 3 o'clock, so -90 starts the arc at
                    // 12 o'clock; at phase 0.25 the arc starts at 3 o'clock. The colour falls back
                    // to colors.text when segmentColor returns null.
                    drawArc(
                        color = ModeVisuals.segmentColor(mode, profile, pro, colors.dark) ?: colors.text,
                        startAngle = -90f + 360f * pulse.value,
                        sweepAngle = 60f,
                        useCenter = false,
                        topLeft = Offset(center.x - radius, center.y - radius),
                        size = Size(radius * 2f, radius * 2f),
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                } else {
                    // With reduced motion, a static ring of 3 dp dashes and 3 dp gaps in full
                    // text2 colour replaces the moving arc.
                    val stroke = 2.dp.toPx()
                    val radius = this.size.minDimension / 2f - stroke
                    val dash = 3.dp.toPx()
                    drawCircle(
                        color = colors.text2,
                        radius = radius,
                        style = Stroke(
                            width = stroke,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash), 0f),
                        ),
                    )
                }
            }
        }
    }
}
