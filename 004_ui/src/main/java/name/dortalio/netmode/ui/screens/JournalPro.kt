/*
 * Renders a journal screen: a wrapping row of filter chips, then either an empty-state message or
 * one card that lists every row with a colored disc, a title, an optional detail and a time. The
 * caller owns the selection: a chip tap reports its index through onFilter, and the caller is
 * expected to pass that index back as selectedFilter. A row tap reports the whole row object
 * through onRow. Each row's disc color, icon and icon rotation come from ModeVisuals when the row
 * has a mode, and fall back to gray and a generic status icon when it does not.
 */
package name.dortalio.netmode.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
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
import name.dortalio.netmode.ui.components.mono
import name.dortalio.netmode.ui.icons.NetModeIcons
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.mode.LocalRotateWhitelistIcon
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.Ramp
import name.dortalio.netmode.ui.theme.TypeScale

/** Journal: filter chips above one card list of entries with colored discs. */
@Composable
fun JournalPro(
    filters: List<String>,
    selectedFilter: Int,
    rows: List<JournalProRow>,
    emptyText: String,
    profile: RegionProfile,
    colors: NetModeColors,
    modifier: Modifier = Modifier,
    onFilter: (Int) -> Unit = {},
    onRow: (JournalProRow) -> Unit = {},
    desktop: Boolean = false,
) {
    // When desktop is true, no vertical scroll is added here, so overflow is left to whatever
    // contains this column. Otherwise the column scrolls by itself with its own remembered scroll
    // state.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (desktop) Modifier else Modifier.verticalScroll(rememberScrollState()))
            .padding(horizontal = Dimens.gutter, vertical = Dimens.gap),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is selected only by comparing its position with selectedFilter. An
            // out-of-range value such as -1 highlights no chip, and two chips with the same label
            // still report different indices.
            filters.forEachIndexed { index, label ->
                val selected = index == selectedFilter
                // selectable with Role.Tab exposes the selected state to accessibility services as
                // well as tinting the background. heightIn keeps each chip at least 32dp tall even
                // when its label line is shorter.
                Box(
                    modifier = Modifier
                        .heightIn(min = 32.dp)
                        .background(if (selected) colors.navPill else colors.surface2, RoundedCornerShape(Dimens.rChip))
                        .selectable(selected = selected, role = Role.Tab, onClick = { onFilter(index) })
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(
                        label,
                        style = TextStyle(
                            color = if (selected) colors.text else colors.text2,
                            fontSize = TypeScale.label.first,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            lineHeight = TypeScale.label.second,
                        ),
                    )
                }
            }
        }
        // Only rows is checked, so the filter chips stay visible above the empty message and the
        // user can still switch filters.
        if (rows.isEmpty()) {
            BasicText(emptyText, style = TextStyle(color = colors.text2, fontSize = TypeScale.body.first, lineHeight = TypeScale.body.second))
        } else {
            // All rows share one card background, so dividers are drawn between rows rather than
            // giving each row its own card.
            Column(modifier = Modifier.fillMaxWidth().card(colors)) {
                rows.forEachIndexed { index, item ->
                    if (index > 0) {
                        // A divider goes before every row except the first, so 3 rows get 2
                        // dividers. Its 60dp start inset leaves the left side of the row unlined.
                        Box(
                            modifier = Modifier
                                .padding(start = 60.dp)
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(colors.line),
                        )
                    }
                    // clearAndSetSemantics replaces the semantics of the children with a single
                    // description. listOfNotNull drops a null detail, so a row without detail is
                    // read as "title. time". Note that time is read before detail even though it
                    // is drawn last.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = Dimens.categoryRow)
                            .clickable(role = Role.Button) { onRow(item) }
                            .clearAndSetSemantics { contentDescription = listOfNotNull(item.title, item.time, item.detail).joinToString(". ") }
                            .padding(horizontal = Dimens.cardPad, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The profile is passed along with the mode so the color ramp can differ
                        // per region. A null mode always gives Ramp.GRAY.
                        val ramp = item.mode?.let { ModeVisuals.ramp(it, profile) } ?: Ramp.GRAY
                        val icon = item.mode?.let { ModeVisuals.statusIcon(it) } ?: NetModeIcons.StatusChange
                        Box(
                            modifier = Modifier.size(32.dp).background(ramp.disc(colors.dark), RoundedCornerShape(Dimens.rTile)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // contentDescription is null because the row's semantics already
                            // describe the entry. Rotation depends on the current
                            // LocalRotateWhitelistIcon value and is 0 when there is no mode.
                            Image(
                                painter = rememberVectorPainter(icon),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp).rotate(item.mode?.let { ModeVisuals.statusIconRotation(it, LocalRotateWhitelistIcon.current) } ?: 0f),
                                colorFilter = ColorFilter.tint(ramp.discIcon(colors.dark)),
                            )
                        }
                        // weight(1f) gives the text column all the width left after the disc and
                        // the time, which keeps the time pinned to the right edge.
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            BasicText(
                                item.title,
                                style = TextStyle(
                                    color = colors.text,
                                    fontSize = TypeScale.body.first,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = TypeScale.body.second,
                                ),
                            )
                            // The detail line is shown only when detail is non-null. Otherwise the
                            // title is the only line in the column.
                            item.detail?.let {
                                BasicText(
                                    it,
                                    style = TextStyle(color = colors.text2, fontSize = TypeScale.caption.first, lineHeight = TypeScale.caption.second),
                                )
                            }
                        }
                        // The time uses the mono style, which presumably keeps times visually
                        // aligned from row to row.
                        BasicText(item.time, style = mono(colors.text2))
                    }
                }
            }
        }
    }
}
