/*
 * Lays out the stats screen as a period switch, a strip of lanes, a breakdown card and a journal
 * card. In each lane, a mode's share is drawn as coloured spans over a faded track. StatsPro
 * builds the lane strip once as a local composable lambda so that both layouts can reuse it. On
 * desktop the strip sits beside the two cards in a row; otherwise everything stacks in one
 * scrolling column. PeriodSwitch only reports the tapped index through onPeriod, so the caller
 * must pass the new value back as selectedPeriod for the highlight to move.
 */
package name.dortalio.netmode.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.ui.components.ConnectionCard
import name.dortalio.netmode.ui.components.card
import name.dortalio.netmode.ui.components.mono
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.TypeScale

/** The stats screen content pane: period switch, tier-lane strip, breakdown and journal. */
@Composable
fun StatsPro(
    periods: List<String>,
    selectedPeriod: Int,
    lanesTitle: String,
    lanes: List<TierLane>,
    ticks: List<String>,
    breakdownTitle: String,
    breakdown: List<Pair<String, String>>,
    journalTitle: String,
    journal: List<Pair<String, String>>,
    profile: RegionProfile,
    language: String,
    colors: NetModeColors,
    modifier: Modifier = Modifier,
    onPeriod: (Int) -> Unit = {},
    desktop: Boolean = false,
) {
    // Held as a lambda so that whichever layout branch runs below can emit the same strip, without
    // duplicating its code.
    val laneStrip: @Composable () -> Unit = {
        Section(lanesTitle, colors) {
            Column(
                modifier = Modifier.fillMaxWidth().card(colors).padding(Dimens.cardPad),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                for (lane in lanes) {
                    val label = ModeVisuals.title(lane.mode, profile, true, language)
                    // share is read as a fraction, and toInt truncates toward zero. For example,
                    // 0.996 shows "99 %", so the lane percentages can add up to less than 100.
                    val percent = "${(lane.share * 100).toInt()} %"
                    // When segmentColor gives null, spans fall back to colors.line. The track uses
                    // that same color at half alpha, so those spans differ from the track only by
                    // opacity.
                    val color = ModeVisuals.segmentColor(lane.mode, profile, true, colors.dark) ?: colors.line
                    Column(
                        modifier = Modifier.fillMaxWidth().clearAndSetSemantics {
                            contentDescription = "$label $percent"
                        },
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            BasicText(label, modifier = Modifier.weight(1f), style = body(colors.text))
                            BasicText(percent, style = mono(colors.text2))
                        }
                        // One 10 dp strip: a faded track, then each span drawn as a share of the width.
                        Canvas(modifier = Modifier.fillMaxWidth().height(10.dp)) {
                            drawRect(color = colors.line.copy(alpha = 0.5f), topLeft = Offset.Zero, size = size)
                            for ((start, end) in lane.spans) {
                                val left = start * size.width
                                // Spans are (start, end) fractions of the width. For example,
                                // (0.25, 0.5) on a 200 px canvas draws from x 50 with width 50.
                                // coerceAtLeast(1f) keeps zero-length spans visible as a 1 px
                                // sliver.
                                val width = ((end - start) * size.width).coerceAtLeast(1f)
                                drawRect(color, topLeft = Offset(left, 0f), size = Size(width, size.height))
                            }
                        }
                    }
                }
                // SpaceBetween pins the first and last tick to the strip edges and spaces the rest
                // evenly. The ticks are not placed by value, so they match span fractions only
                // when they stand for evenly spaced points.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    for (tick in ticks) BasicText(tick, style = caption(colors.text2))
                }
            }
        }
    }

    // On desktop no verticalScroll is added here, so scrolling is left to whatever holds this
    // column. In the other layout, the column scrolls by itself.
    Column(
        modifier = modifier.fillMaxWidth()
            .then(if (desktop) Modifier else Modifier.verticalScroll(rememberScrollState()))
            .padding(horizontal = Dimens.gutter, vertical = Dimens.gap),
        verticalArrangement = Arrangement.spacedBy(Dimens.sectionGap),
    ) {
        PeriodSwitch(periods, selected = selectedPeriod, colors = colors, onPeriod = onPeriod)
        if (desktop) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights split the row width left after the 20 dp gap in a 2:1 ratio. The
                // lane strip gets two thirds and the cards get one third.
                Column(modifier = Modifier.weight(2f)) { laneStrip() }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Dimens.sectionGap)) {
                    // The breakdown section is left out entirely when its list is empty. The
                    // journal section is always shown, even when its list is empty.
                    if (breakdown.isNotEmpty()) {
                        Section(breakdownTitle, colors) { ConnectionCard(breakdown, colors) }
                    }
                    Section(journalTitle, colors) { ConnectionCard(journal, colors) }
                }
            }
        } else {
            laneStrip()
            if (breakdown.isNotEmpty()) {
                Section(breakdownTitle, colors) { ConnectionCard(breakdown, colors) }
            }
            Section(journalTitle, colors) { ConnectionCard(journal, colors) }
        }
    }
}

/** Segmented range switch — one selection, tonal pill for the active range. */
@Composable
internal fun PeriodSwitch(
    periods: List<String>,
    selected: Int,
    colors: NetModeColors,
    onPeriod: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(colors.surface2, RoundedCornerShape(Dimens.rButton))
            .padding(4.dp),
    ) {
        // If selected matches no index, for example -1 or a value past the end, every segment
        // renders as inactive.
        periods.forEachIndexed { index, label ->
            val isActive = index == selected
            // weight(1f) gives every segment an equal width. The active segment is filled with
            // surface over the surface2 track, so it stands out as a pill, and Role.Tab marks it
            // as a tab for accessibility.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 36.dp)
                    .background(
                        if (isActive) colors.surface else colors.surface2,
                        RoundedCornerShape(16.dp),
                    )
                    .selectable(
                        selected = isActive,
                        onClick = { onPeriod(index) },
                        role = Role.Tab,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    label,
                    style = body(if (isActive) colors.text else colors.text2).copy(fontWeight = FontWeight.Medium),
                )
            }
        }
    }
}

/** TextStyle from the body type token. */
private fun body(color: Color): TextStyle = TextStyle(color = color, fontSize = TypeScale.body.first, lineHeight = TypeScale.body.second)

/**
 * Takes size and line height from the caption token pair. The "tnum" feature asks for tabular
 * figures, so digits in the tick labels have equal widths.
 */
private fun caption(color: Color): TextStyle =
    TextStyle(color = color, fontSize = TypeScale.caption.first, lineHeight = TypeScale.caption.second, fontFeatureSettings = "tnum")
