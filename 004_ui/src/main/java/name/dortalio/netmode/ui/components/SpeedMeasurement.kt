/*
 * Shows a speed-measurement control whose look depends only on the caller's measuring flag. When
 * idle it shows SecondaryButton wired to onMeasure; while measuring it shows a bordered row with a
 * spinning arc beside the label. The spin angle comes from an infinite transition unless
 * reduceMotion is set, which freezes the arc at a fixed position. The caller owns measuring, so
 * onMeasure has to lead the caller to set it for the spinner to appear.
 */
package name.dortalio.netmode.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.Motion
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.TypeScale

@Composable
fun SpeedMeasurement(
    label: String,
    measuring: Boolean,
    colors: NetModeColors,
    onMeasure: () -> Unit,
    reduceMotion: Boolean = false,
) {
    // The early return keeps the transition below out of composition while idle, so each new
    // measurement starts the spin from 0.
    if (!measuring) {
        SecondaryButton(label = label, colors = colors, onClick = onMeasure)
        return
    }

    // Reading the animated value during composition recomposes this function on every frame; at a
    // quarter turn the value is 90f.
    val rotation = if (reduceMotion) {
        0f
    } else {
        val transition = rememberInfiniteTransition(label = "speed-measurement")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(durationMillis = Motion.SPIN, easing = LinearEasing)),
            label = "speed-rotation",
        ).value
    }

    Row(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .border(1.dp, colors.line, RoundedCornerShape(Dimens.rButton))
            .clearAndSetSemantics {
                contentDescription = label
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
            }
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(Modifier.size(20.dp)) {
            val stroke = 2.dp.toPx()
            // The stroke is centred on the arc path, so the oval is inset by half a stroke on each
            // side to stay inside the canvas; a 2.dp stroke gives an 18.dp oval offset by 1.dp.
            val size = Size(this.size.width - stroke, this.size.height - stroke)
            val topLeft = Offset(stroke / 2f, stroke / 2f)
            drawArc(
                color = colors.line,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = size,
                style = Stroke(width = stroke),
            )
            // Angle 0 points to 3 o'clock, so subtracting 90f starts at 12 o'clock; at rotation 0
            // the segment spans 12 to 3, then it sweeps clockwise over the full track circle.
            drawArc(
                color = colors.text,
                startAngle = rotation - 90f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = topLeft,
                size = size,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        // TypeScale.body is a pair whose first value is the font size and second the line height.
        BasicText(
            text = label,
            style = TextStyle(
                color = colors.text,
                fontSize = TypeScale.body.first,
                fontWeight = FontWeight.Medium,
                lineHeight = TypeScale.body.second,
            ),
        )
    }
}
