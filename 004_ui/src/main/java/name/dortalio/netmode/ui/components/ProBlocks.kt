package name.dortalio.netmode.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.Ramp
import name.dortalio.netmode.ui.theme.TypeScale
import name.dortalio.netmode.ui.theme.MonoFamily

/**
 * The Pro tab's building blocks: the per-tier bars, the failure chips, the connection
 * card, the two buttons. Stateless — they render what they're given.
 */

/**
 * The raised-surface card: `surface` fill; dark = flat, light = flat + 1 dp `line` border.
 */
fun Modifier.card(colors: NetModeColors, shape: Shape = RoundedCornerShape(Dimens.rCard)): Modifier {
    val fill = background(colors.surface, shape)
    // Light surfaces need the `line` border to separate from the background. Dark ones rely on the
    // fill alone.
    return if (colors.dark) fill else fill.border(1.dp, colors.line, shape)
}

/**
 * Per tier: the title in `text` and `passed/total` in tabular mono `text 2`, then a 4 dp
 * bar — the passed fraction over the track, with a 1 dp `text 2` threshold tick. Each row
 * is spoken as the single sentence [spoken] gives for it.
 */
@Composable
fun TierBars(
    rows: List<TierRow>,
    colors: NetModeColors,
    spoken: (TierRow) -> String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .card(colors)
            .padding(Dimens.cardPad),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        for (row in rows) {
            TierBar(
                row = row,
                colors = colors,
                modifier = Modifier.clearAndSetSemantics { contentDescription = spoken(row) },
            )
        }
    }
}

@Composable
fun TierBar(row: TierRow, colors: NetModeColors, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicText(
                text = row.title,
                style = textStyle(colors.text, TypeScale.body),
                modifier = Modifier.weight(1f),
            )
            BasicText(
                text = "${row.passed}/${row.total}",
                style = mono(colors.text2),
            )
        }
        // Guards an empty tier: 0/0 would give NaN, so it gets an empty bar instead. For example,
        // 3 passed of 4 gives 0.75 of the width.
        val fraction = if (row.total > 0) row.passed.toFloat() / row.total else 0f
        // The tier's own colour shows only when the row passes. A failing tier's passed share is
        // drawn in `text 2`.
        val fill = if (row.passes) row.color else colors.text2
        // Picks the red shade by theme: the lighter step on dark, the deeper one on light.
        val miss = if (colors.dark) Ramp.RED.c400 else Ramp.RED.c600
        // A tier with results shows its misses in red; an empty tier gets a plain `line` track.
        val track = if (row.total > 0) miss else colors.line
        Canvas(Modifier.fillMaxWidth().height(4.dp)) {
            val barHeight = size.height
            // The track is painted whole, then the passed fraction over it, then the threshold tick.
            drawRect(color = track, size = size)
            drawRect(
                color = fill,
                size = Size(size.width * fraction, barHeight),
            )
            // The threshold is taken as a fraction of the bar's width. At 200 px wide, a threshold
            // of 0.8 puts the tick at 160 px.
            val tickX = size.width * row.threshold.toFloat()
            // The 1 dp tick is centred on tickX by the half-dp shift. It starts 2 dp above the bar
            // and is 4 dp taller, so it overhangs the 4 dp bar by 2 dp top and bottom.
            drawRect(
                color = colors.text2,
                topLeft = Offset(tickX - 0.5.dp.toPx(), -2.dp.toPx()),
                size = Size(1.dp.toPx(), barHeight + 4.dp.toPx()),
            )
        }
    }
}

/**
 * The failure chips: wrapping clickable chips on `surface 2` — `Title · count` in `text`
 * when the count is above zero, the bare title in `text 2` otherwise.
 */
@Composable
fun FailureChips(
    chips: List<FailureChip>,
    colors: NetModeColors,
    modifier: Modifier = Modifier,
    onClick: (FailureChip) -> Unit = {},
) {
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (chip in chips) {
            // The count is appended only when positive. Zero, or anything below it, shows the bare
            // title.
            val label = if (chip.count > 0) "${chip.title} · ${chip.count}" else chip.title
            Row(
                modifier = Modifier
                    .heightIn(min = 32.dp)
                    .background(colors.surface2, RoundedCornerShape(Dimens.rChip))
                    .clickable(role = Role.Button) { onClick(chip) }
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    text = label,
                    style = textStyle(
                        color = if (chip.count > 0) colors.text else colors.text2,
                        size = TypeScale.label,
                        weight = FontWeight.Medium,
                    ),
                )
            }
        }
    }
}

/**
 * The connection facts: `key → value` rows in mono, keys `text 2`, values `text`;
 * values wrap (`Row` with a weighted value). On a card.
 */
@Composable
fun ConnectionCard(
    lines: List<Pair<String, String>>,
    colors: NetModeColors,
    modifier: Modifier = Modifier,
) {
    // Measured in characters over all keys, so every key column has the same width. With no lines
    // this is 0 + 2.
    val keyWidth = (lines.maxOfOrNull { it.first.length } ?: 0) + 2
    Column(
        modifier = modifier
            .fillMaxWidth()
            .card(colors)
            .padding(Dimens.cardPad),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for ((key, value) in lines) {
            Row(verticalAlignment = Alignment.Top) {
                // About two monospace columns wider than the longest key.
                BasicText(
                    text = key,
                    style = mono(colors.text2),
                    modifier = Modifier.width((keyWidth * 8).dp),
                )
                BasicText(
                    text = value,
                    style = mono(colors.text),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** The secondary button — transparent, `line` stroke, `RButton` radius. */
@Composable
fun SecondaryButton(
    label: String,
    colors: NetModeColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .heightIn(min = 40.dp)
            .border(1.dp, colors.line, RoundedCornerShape(Dimens.rButton))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(label, style = textStyle(colors.text, TypeScale.body, FontWeight.Medium))
    }
}

/** The primary button — `button` fill, `on button` text, `RButton` radius, label centred. */
@Composable
fun PrimaryButton(
    label: String,
    colors: NetModeColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .heightIn(min = 40.dp)
            .background(colors.button, RoundedCornerShape(Dimens.rButton))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(label, style = textStyle(colors.onButton, TypeScale.body, FontWeight.Medium))
    }
}

/**
 * `size` pairs the font size (first) with the line height (second), as the TypeScale entries are
 * read.
 */
private fun textStyle(
    color: Color,
    size: Pair<TextUnit, TextUnit>,
    weight: FontWeight = FontWeight.Normal,
) = TextStyle(
    color = color,
    fontSize = size.first,
    fontWeight = weight,
    lineHeight = size.second,
)

/**
 * "tnum" selects tabular figures, so every digit is equally wide. Counts like 9/12 and 10/12 keep
 * their width and don't shift as they change.
 */
fun mono(color: Color) = TextStyle(
    color = color,
    fontSize = 13.sp,
    fontFamily = MonoFamily,
    fontFeatureSettings = "tnum",
    lineHeight = 18.sp,
)
