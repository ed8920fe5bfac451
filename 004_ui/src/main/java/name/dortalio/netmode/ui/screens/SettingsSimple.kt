/*
 * Renders lists of settings items as cards of rows, in two layouts. SettingsSimple puts every item
 * into one card with a side gutter, and SettingsPro gives each titled section its own card, either
 * side by side or stacked in a scroll. SettingsCard turns each item into a row by its kind: a
 * Toggle becomes a switch-role row with a drawn Switch, and a Link becomes a button-role clickable
 * row. Switch only draws the control, so the checked state comes from item.checked and changes go
 * back through item.onChange.
 */
package name.dortalio.netmode.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.ui.components.card
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.TypeScale

// ── Simple — single continuous card with hairline separators between rows.
@Composable
fun SettingsSimple(items: List<SettingsItem>, colors: NetModeColors, modifier: Modifier = Modifier, hideSubtitles: Boolean = false) {
    // The gutter is chained after the caller's modifier, so it is added inside whatever the caller
    // already set.
    SettingsCard(items, colors, modifier.padding(horizontal = Dimens.gutter), hideSubtitles)
}

// ── Pro — titled section cards. `desktop = true` places the sections side by
//    side in equal-width columns; otherwise they stack in a vertical scroll.
@Composable
fun SettingsPro(sections: List<Pair<String, List<SettingsItem>>>, colors: NetModeColors, modifier: Modifier = Modifier, desktop: Boolean = false) {
    if (desktop) {
        Row(
            modifier = modifier.fillMaxWidth().padding(horizontal = Dimens.gutter, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) splits the row equally, so three sections each get a third of the width
            // left after the two 20dp gaps.
            sections.forEach { (title, items) ->
                Column(Modifier.weight(1f)) { Section(title, colors) { SettingsCard(items, colors) } }
            }
        }
    } else {
        // verticalScroll comes before padding, so the padding scrolls with the content instead of
        // staying fixed at the edges.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.gutter, vertical = Dimens.gap),
            verticalArrangement = Arrangement.spacedBy(Dimens.sectionGap),
        ) {
            sections.forEach { (title, items) ->
                Section(title, colors) { SettingsCard(items, colors) }
            }
        }
    }
}

@Composable
private fun SettingsCard(items: List<SettingsItem>, colors: NetModeColors, modifier: Modifier = Modifier, hideSubtitles: Boolean = false) {
    Column(modifier.fillMaxWidth().card(colors)) {
        items.forEachIndexed { i, item ->
            if (i > 0)
                // A hairline is drawn only before rows after the first, so n items give n-1
                // separators, each inset by cardPad to line up with the row text.
                Box(Modifier.padding(start = Dimens.cardPad).fillMaxWidth().height(1.dp).background(colors.line))
            // This `when` is used as a value without an else, so it must cover every SettingsItem
            // subtype; adding a new kind will not compile until it gets a branch here.
            val rowMod = when (item) {
                is SettingsItem.Toggle -> Modifier.toggleable(item.checked, role = Role.Switch, onValueChange = item.onChange)
                is SettingsItem.Link -> Modifier.clickable(role = Role.Button, onClick = item.onClick)
            }
            Row(
                modifier = rowMod
                    .fillMaxWidth()
                    .heightIn(min = Dimens.categoryRow)
                    .padding(horizontal = Dimens.cardPad, vertical = Dimens.rowPadV),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The text column takes all remaining width, which keeps the switch pinned to the
                // right edge.
                Column(Modifier.weight(1f)) {
                    BasicText(
                        item.title,
                        style = TextStyle(color = colors.text, fontSize = TypeScale.body.first, fontWeight = FontWeight.Medium, lineHeight = TypeScale.body.second),
                    )
                    // A subtitle is shown only when it is non-null and hideSubtitles is false;
                    // SettingsPro never passes hideSubtitles, so its rows always show subtitles.
                    item.subtitle?.takeIf { !hideSubtitles }?.let {
                        BasicText(
                            it,
                            style = TextStyle(color = colors.text2, fontSize = TypeScale.caption.first, lineHeight = TypeScale.caption.second),
                        )
                    }
                }
                // Switch has no input handling of its own; the whole row's toggleable receives the
                // tap.
                if (item is SettingsItem.Toggle) Switch(item.checked, colors)
            }
        }
    }
}

@Composable
private fun Switch(checked: Boolean, colors: NetModeColors) {
    Canvas(Modifier.size(width = 36.dp, height = 20.dp)) {
        // r is half the 20dp height, which is 10dp, so a corner radius of r makes the track a
        // pill.
        val r = size.height / 2
        if (checked) {
            drawRoundRect(color = colors.text, cornerRadius = CornerRadius(r, r))
            // On: the knob radius is 10-4 = 6dp, and it is centred at x = 36-10 = 26dp, at the
            // right end of the track.
            drawCircle(color = colors.bg, radius = r - 4.dp.toPx(), center = Offset(size.width - r, r))
        } else {
            // The stroke is centred on its path, so the outline is inset by half its width to keep
            // the 1.5dp line inside the canvas.
            val s = 1.5f.dp.toPx()
            drawRoundRect(
                color = colors.text2,
                topLeft = Offset(s / 2, s / 2),
                size = Size(size.width - s, size.height - s),
                cornerRadius = CornerRadius(r, r),
                style = Stroke(width = s),
            )
            // Off: a smaller knob, 10-5 = 5dp, is drawn at the left end, centred at (r, r).
            drawCircle(color = colors.text2, radius = r - 5.dp.toPx(), center = Offset(r, r))
        }
    }
}
