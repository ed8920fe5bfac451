/*
 * Renders one page of journal entries as a single card of tappable rows, with a pager row beneath
 * it for moving to newer or older pages. JournalSimple walks the rows in order and builds each
 * row's title and colour ramp from the row's mode and the region profile, reporting taps through
 * onRow. The pager row hands its two labels to Pager, which shows a tappable label only when one
 * is given. All colours come from the passed NetModeColors, and no state is held here.
 */
package name.dortalio.netmode.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.ui.components.card
import name.dortalio.netmode.ui.mode.LocalRotateWhitelistIcon
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.TypeScale

/**
 * An empty rows list leaves an empty card with no separators, but the pager row still shows. All
 * callbacks default to doing nothing.
 */
@Composable
fun JournalSimple(
    rows: List<JournalRow>,
    profile: RegionProfile,
    language: String,
    colors: NetModeColors,
    pageLabel: String,
    newerLabel: String?,
    olderLabel: String?,
    modifier: Modifier = Modifier,
    onRow: (JournalRow) -> Unit = {},
    onNewer: () -> Unit = {},
    onOlder: () -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = Dimens.gutter),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // One list in a single card with hairline separators.
        // Separator insets begin past the disc.
        Column(modifier = Modifier.fillMaxWidth().card(colors)) {
            // A separator is drawn before every row except the first, so three rows get two lines.
            // The 44.dp inset is the 32.dp disc plus the 12.dp row spacing, which lines each
            // separator up with the text column.
            rows.forEachIndexed { i, row ->
                if (i > 0) Box(
                    Modifier.padding(start = Dimens.cardPad + 44.dp).fillMaxWidth()
                        .heightIn(min = 1.dp, max = 1.dp)
                        .background(colors.line)
                )
                // The same title string feeds both the visible text and the spoken description, so
                // the two cannot drift apart.
                val title = ModeVisuals.title(row.mode, profile, false, language)
                val ramp = ModeVisuals.ramp(row.mode, profile)
                // clearAndSetSemantics replaces the children's semantics with one label such as
                // "title, subtitle", so a screen reader announces the row once. Because clickable
                // comes before padding, the padded area is also part of the touch target.
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = Dimens.categoryRow)
                        .clickable(role = Role.Button) { onRow(row) }
                        .clearAndSetSemantics { contentDescription = "$title, ${row.subtitle}" }
                        .padding(horizontal = Dimens.cardPad, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The mode icon sits on the tonal square; its rotation marks the whitelist state.
                    Box(
                        modifier = Modifier.size(32.dp)
                            .background(ramp.disc(colors.dark), RoundedCornerShape(Dimens.rTile)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The disc background and the icon tint both take their shade from the
                        // ramp using colors.dark, so they switch together with the theme. The
                        // rotation is read from the composition local on each composition.
                        Image(
                            painter = rememberVectorPainter(ModeVisuals.statusIcon(row.mode)),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp).rotate(
                                ModeVisuals.statusIconRotation(row.mode, LocalRotateWhitelistIcon.current)),
                            colorFilter = ColorFilter.tint(ramp.discIcon(colors.dark)),
                        )
                    }
                    // weight(1f) gives the text column whatever width is left after the disc and
                    // the spacing.
                    Column(modifier = Modifier.weight(1f)) {
                        BasicText(title, style = TextStyle(
                            color = colors.text, fontSize = TypeScale.body.first,
                            fontWeight = FontWeight.Medium, lineHeight = TypeScale.body.second))
                        BasicText(row.subtitle, style = TextStyle(
                            color = colors.text2, fontSize = TypeScale.caption.first,
                            lineHeight = TypeScale.caption.second))
                    }
                }
            }
        }

        // Newer/older pagers take equal width around the page label.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Both pagers take weight 1f, so the page label stays centred even when one side has
            // no label.
            Pager(newerLabel, colors, onNewer, Modifier.weight(1f))
            // The "tnum" setting selects tabular figures, so the label's width does not shift as
            // the page digits change.
            BasicText(pageLabel, style = TextStyle(
                color = colors.text2, fontSize = TypeScale.caption.first,
                fontFeatureSettings = "tnum", lineHeight = TypeScale.caption.second))
            Pager(olderLabel, colors, onOlder, Modifier.weight(1f), end = true)
        }
    }
}

@Composable
private fun Pager(label: String?, colors: NetModeColors, onClick: () -> Unit, modifier: Modifier, end: Boolean = false) {
    Box(
        modifier = modifier.heightIn(min = Dimens.touch),
        contentAlignment = if (end) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // With a null label nothing clickable is drawn, but the outer Box keeps its touch height
        // and its weight, so the row keeps its height and the label stays centred.
        if (label != null) Box(
            modifier = Modifier.heightIn(min = Dimens.touch)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            BasicText(label, style = TextStyle(
                color = colors.text, fontSize = TypeScale.body.first, lineHeight = TypeScale.body.second))
        }
    }
}
