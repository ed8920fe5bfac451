/*
 * Draws the top of a status screen: a header column and a strip of category tiles, each tile
 * carrying an answer dot. StateHeader stacks a title, an optional badge and two optional caption
 * lines, all using one text alignment taken from `centered`. The two captions go through the
 * private Caption helper. CategoryStrip lays out one fixed-size tile per row and hands each row's
 * state to AnswerDot. AnswerDot paints on a Canvas in a tone chosen by answerRamp.
 */
package name.dortalio.netmode.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import name.dortalio.netmode.core.classify.CategoryState
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.Ramp
import name.dortalio.netmode.ui.theme.TypeScale

/**
 * Верхний блок экрана: заголовок → бейдж статуса →
 * пояснение → строка проверки. Заголовок — не длиннее двух строк.
 */
@Composable
fun StateHeader(
    title: String,
    colors: NetModeColors,
    ramp: Ramp,
    modifier: Modifier = Modifier,
    size: TitleSize = TitleSize.DISPLAY,
    badge: String? = null,
    explanation: String? = null,
    checkLine: String? = null,
    centered: Boolean = true,
) {
    // The alignment is computed once so the title and both captions share it, and the Column's
    // horizontal alignment follows the same flag.
    val align = if (centered) TextAlign.Center else TextAlign.Start
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(Dimens.gap),
        horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        // size.size is a pair: the first value is the font size and the second is the line height.
        // The heading semantics lets screen readers jump to the title.
        BasicText(
            title,
            modifier = Modifier.semantics { heading() },
            style = TextStyle(
                color = colors.text,
                fontSize = size.size.first,
                fontWeight = FontWeight.SemiBold,
                textAlign = align,
                lineHeight = size.size.second,
            ),
            maxLines = 2,
        )
        // Each optional part is left out entirely when it is null, so spacedBy adds no gap for it;
        // an empty string is still composed and still gets a gap.
        if (badge != null) {
            StateBadge(text = badge, ramp = ramp, dark = colors.dark)
        }
        if (explanation != null) {
            // The explanation uses the body scale and the check line uses the caption scale, both
            // in the secondary text color.
            Caption(explanation, colors.text2, TypeScale.body, align)
        }
        if (checkLine != null) {
            Caption(checkLine, colors.text2, TypeScale.caption, align)
        }
    }
}

/**
 * Takes the same (font size, line height) pair convention as the title and cuts the text at two
 * lines.
 */
@Composable
private fun Caption(
    text: String,
    color: androidx.compose.ui.graphics.Color,
    size: Pair<TextUnit, TextUnit>,
    align: TextAlign,
) {
    BasicText(
        text,
        style = TextStyle(
            color = color,
            fontSize = size.first,
            textAlign = align,
            lineHeight = size.second,
        ),
        maxLines = 2,
    )
}

/**
 * Полоса категорий: одинаковые плитки с иконкой категории;
 * у каждой в правом верхнем углу — цветная точка ответа.
 * Ответ кодируют и цвет, и тип контура
 * (залитый = работает, полукруг = частично, пустой = не работает,
 * пунктирный = неизвестно) — читаемо без цвета.
 */
@Composable
fun CategoryStrip(
    rows: List<CategoryRow>,
    colors: NetModeColors,
    modifier: Modifier = Modifier,
    tile: Dp = 44.dp,
) {
    // SpaceEvenly spreads the tiles across the full width; an empty rows list yields an empty row.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        rows.forEach { row ->
            Box(
                modifier = Modifier
                    .size(tile)
                    .background(colors.surface2, RoundedCornerShape(Dimens.rTile))
                    .clearAndSetSemantics {
                        // clearAndSetSemantics drops the children's semantics, so the icon and the
                        // dot are announced only through this single "title: answer" description.
                        contentDescription = "${row.title}: ${row.answer}"
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The icon is half the tile, for example 22dp for the default 44dp tile, and is
                // tinted with the main text color.
                Image(
                    painter = rememberVectorPainter(categoryIcon(row.icon)),
                    contentDescription = null,
                    modifier = Modifier.size(tile * 0.5f),
                    colorFilter = ColorFilter.tint(colors.text),
                )
                // The dot is anchored at the top-right corner and shifted 2dp outward on each axis
                // so it overhangs the tile's corner.
                AnswerDot(
                    state = row.state,
                    colors = colors,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 2.dp, y = (-2).dp),
                )
            }
        }
    }
}

/** Цветная точка ответа с контуром фона — «отрезана» от плитки. */
@Composable
fun AnswerDot(
    state: CategoryState,
    colors: NetModeColors,
    modifier: Modifier = Modifier,
) {
    // The canvas is statusDot + 4dp, so the background ring of radius r + stroke (half of
    // statusDot plus 2dp) exactly fills it.
    Canvas(modifier = modifier.size(Dimens.statusDot + 4.dp)) {
        val r = Dimens.statusDot.toPx() / 2f
        val stroke = 2.dp.toPx()
        // Every state draws in the c400 shade of its own ramp.
        val tone = answerRamp(state).c400
        // Контур цвета фона — точка лежит поверх иконки плитки.
        drawCircle(color = colors.bg, radius = r + stroke)
        when (state) {
            CategoryState.WORKS -> drawCircle(color = tone, radius = r)
            // PARTIAL draws a thinner ring plus a filled half-disc. The angles start at 3 o'clock
            // and run clockwise, so 90° to 270° fills the left half.
            CategoryState.PARTIAL -> {
                drawCircle(color = tone, radius = r - stroke / 2f, style = Stroke(width = stroke / 1.5f))
                drawArc(
                    color = tone,
                    startAngle = 90f,
                    sweepAngle = 180f,
                    useCenter = true,
                    topLeft = Offset(center.x - r, center.y - r),
                    size = androidx.compose.ui.geometry.Size(r * 2, r * 2),
                )
            }
            // DOWN draws a hollow ring. The radius r - stroke/2 keeps the ring's outer edge at r,
            // matching the filled dot's size.
            CategoryState.DOWN ->
                drawCircle(color = tone, radius = r - stroke / 2f, style = Stroke(width = stroke))
            // UNKNOWN draws the same ring dashed, with dashes and gaps each one stroke width long.
            CategoryState.UNKNOWN ->
                drawCircle(
                    color = tone,
                    radius = r - stroke / 2f,
                    style = Stroke(
                        width = stroke,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(stroke, stroke)),
                    ),
                )
        }
    }
}
