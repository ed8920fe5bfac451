/*
 * Builds a statistics screen with four parts in order: a period switch, a card showing state
 * shares, a card with a timeline, and a summary text. The states come from profile.simpleStates,
 * in that order. Each state's title and color come from the last entry in its modes list, looked
 * up through ModeVisuals. Shares are fractions looked up by state id, and a missing id counts as
 * 0. Timeline spans place themselves by from/to fractions of the bar width.
 */
package name.dortalio.netmode.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.SimpleStateId
import name.dortalio.netmode.ui.components.card
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.TypeScale

/**
 * Три стейта, доли и тайм-лента.
 */
@Composable
fun StatsSimple(
    periods: List<String>,
    selectedPeriod: Int,
    shares: Map<SimpleStateId, Float>,
    timeline: List<TimelineSpan>,
    ticks: List<String>,
    summary: String,
    profile: RegionProfile,
    language: String,
    colors: NetModeColors,
    modifier: Modifier = Modifier,
    onPeriod: (Int) -> Unit = {},
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.gutter),
        verticalArrangement = Arrangement.spacedBy(Dimens.sectionGap),
    ) {
        PeriodSwitch(periods, selectedPeriod, colors, onPeriod)

        val states = profile.simpleStates

        // Доли как сегментированный бар + круговые индикаторы.
        Column(
            modifier = Modifier.fillMaxWidth().card(colors).padding(Dimens.cardPad),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Screen readers get one phrase in place of the bar, for example "Title 40 %, Title 60
            // %"; clearAndSetSemantics replaces any semantics the Canvas would otherwise expose.
            val spoken = states.joinToString(", ") { s ->
                "${ModeVisuals.shortTitle(s.modes.last(), profile, language)} ${percent(shares[s.id] ?: 0f)}"
            }
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(12.dp)
                    .clearAndSetSemantics { contentDescription = spoken },
            ) {
                // x advances by each segment's full share width, so segments keep their
                // proportional positions; only the drawn width loses the gap. For example, width
                // 300 px with shares 0.5/0.5 draws segments starting at 0 and at 150.
                var x = 0f
                val gap = 2.dp.toPx()
                states.forEach { s ->
                    val w = size.width * (shares[s.id] ?: 0f)
                    // Zero shares draw nothing, and coerceAtLeast(1f) keeps a share narrower than
                    // the gap visible as at least 1 px.
                    if (w > 0f) {
                        drawRect(
                            color = colorOf(s.id, profile, colors),
                            topLeft = Offset(x, 0f),
                            size = Size((w - gap).coerceAtLeast(1f), size.height),
                        )
                    }
                    x += w
                }
            }

            states.forEach { s ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Canvas(Modifier.size(10.dp)) { drawCircle(colorOf(s.id, profile, colors)) }
                    BasicText(
                        ModeVisuals.shortTitle(s.modes.last(), profile, language),
                        Modifier.weight(1f),
                        bodyStyle(colors.text),
                    )
                    // The tnum feature gives digits equal widths, so the percentages line up from
                    // row to row.
                    BasicText(percent(shares[s.id] ?: 0f), style = bodyStyle(colors.text2).copy(fontFeatureSettings = "tnum"))
                }
            }
        }

        // Тайм-лента с подписями делений.
        Column(
            modifier = Modifier.fillMaxWidth().card(colors).padding(Dimens.cardPad),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Canvas(Modifier.fillMaxWidth().height(24.dp)) {
                // The line color is painted first, so any part not covered by a span shows it;
                // spans with a null state use the same color.
                drawRect(colors.line, size = size)
                timeline.forEach { span ->
                    val c = span.state?.let { colorOf(it, profile, colors) } ?: colors.line
                    // from and to scale directly with the width: on 400 px, from 0.25 and to 0.5
                    // give x = 100 and w = 100.
                    val x = size.width * span.from
                    val w = size.width * (span.to - span.from)
                    drawRect(c, topLeft = Offset(x, 0f), size = Size(w, size.height))
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // SpaceBetween pins the first tick to the left edge and the last to the right
                // edge, and spreads the rest evenly.
                ticks.forEach { BasicText(it, style = captionStyle(colors.text2)) }
            }
        }

        BasicText(
            text = summary,
            style = bodyStyle(colors.text).copy(textAlign = TextAlign.Start),
        )
    }
}

/** Цвет стейта — цвет его последнего режима, иначе цвет линии. */
private fun colorOf(id: SimpleStateId, profile: RegionProfile, colors: NetModeColors): Color {
    // first throws if the id is not in the profile, and last throws if the state has no modes.
    val spec = profile.simpleStates.first { it.id == id }
    val mode = spec.modes.last()
    // If ModeVisuals returns null, the state falls back to the line color.
    return ModeVisuals.segmentColor(mode, profile, false, colors.dark) ?: colors.line
}

/**
 * toInt truncates, so 0.999 shows as "99 %", and the shown shares may add up to less than 100.
 */
private fun percent(share: Float): String = "${(share * 100).toInt()} %"

/**
 * TypeScale.body is a pair: first is the font size and second is the line height.
 */
private fun bodyStyle(color: Color, weight: FontWeight = FontWeight.Normal) =
    TextStyle(color = color, fontSize = TypeScale.body.first, fontWeight = weight, lineHeight = TypeScale.body.second)

private fun captionStyle(color: Color) =
    TextStyle(color = color, fontSize = TypeScale.caption.first, lineHeight = TypeScale.caption.second, fontFeatureSettings = "tnum")
