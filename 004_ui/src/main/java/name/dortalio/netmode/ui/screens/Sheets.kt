/*
 * Stateless Compose bodies for bottom sheets: a check result summary, a site reachability card, a
 * share channel picker, a notifications-off prompt and a radio choice card. Each takes its data
 * and a NetModeColors palette from the caller, draws with the shared theme tokens, and hands taps
 * back through callbacks as list indexes, so the caller owns any selection state. The card lists
 * draw a one-pixel divider before every row except the first. Text styles come from the private
 * style helper, which unpacks a type-scale pair.
 */
package name.dortalio.netmode.ui.screens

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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.ui.components.AnswerPill
import name.dortalio.netmode.ui.components.CategoryList
import name.dortalio.netmode.ui.components.CategoryRow
import name.dortalio.netmode.ui.components.ModeRing
import name.dortalio.netmode.ui.components.PrimaryButton
import name.dortalio.netmode.ui.components.StateHeader
import name.dortalio.netmode.ui.components.TitleSize
import name.dortalio.netmode.ui.components.card
import name.dortalio.netmode.ui.icons.NetModeIcons
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.TypeScale

/**
 * The Check result as a sheet body: a compact ring with the ramp-tinted state header, then the
 * category rundown when there is one.
 */
@Composable
fun CheckSnapshot(
    mode: NetworkMode,
    profile: RegionProfile,
    language: String,
    checkLine: String?,
    categories: List<CategoryRow>,
    colors: NetModeColors,
    pro: Boolean = false,
    onCategory: ((CategoryRow) -> Unit)? = null,
) {
    // The header row comes first and the category list follows it, spaced by the section gap.
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.sectionGap)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Dimens.gutter),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ring gets the same pro flag as the title, so the ring and the header text
            // describe the same variant of the mode.
            ModeRing(mode, profile, colors, language, diameter = Dimens.ringMinimal, pro = pro)
            // Modifier.weight(1f) gives the header all the width the fixed-diameter ring leaves,
            // so a long title wraps instead of pushing the ring off-screen.
            StateHeader(
                title = ModeVisuals.title(mode, profile, pro, language),
                ramp = ModeVisuals.ramp(mode, profile),
                colors = colors,
                modifier = Modifier.weight(1f),
                size = TitleSize.DISPLAY_XS,
                badge = ModeVisuals.badge(mode, profile, language),
                checkLine = checkLine,
            )
        }
        // With an empty list only the ring and header row is drawn, with no empty card beneath it;
        // onCategory is passed through as given, including null.
        if (categories.isNotEmpty()) {
            CategoryList(categories, colors, onClick = onCategory)
        }
    }
}

/**
 * Site reachability rows in a card: a title, an optional detail line and an answer pill per row.
 */
@Composable
fun SiteList(rows: List<SiteRow>, colors: NetModeColors, modifier: Modifier = Modifier) {
    // Row order on screen follows the list order; an empty list still draws the card modifier
    // around nothing.
    Column(modifier = modifier.fillMaxWidth().card(colors)) {
        // The i > 0 guard places dividers only between rows, so n rows get n - 1 lines, inset from
        // the start by the card padding.
        rows.forEachIndexed { i, row ->
            if (i > 0) Box(Modifier.padding(start = Dimens.cardPad).fillMaxWidth().height(1.dp).background(colors.line))
            // The title and the answer pill share a row; announce them as one line.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = Dimens.categoryRow)
                    .clearAndSetSemantics {
                        // listOfNotNull drops a null detail, so a row titled "Mail" with answer
                        // "Yes" reads "Mail: Yes", and with detail "slow" it reads "Mail: Yes.
                        // slow".
                        contentDescription = listOfNotNull(row.title + ": " + row.answer, row.detail)
                            .joinToString(". ")
                    }
                    .padding(horizontal = Dimens.cardPad, vertical = Dimens.rowPadV),
            ) {
                // The text column takes the leftover width, so the pill keeps its own size at the
                // end of the row.
                Column(Modifier.weight(1f)) {
                    BasicText(row.title, style = style(colors.text, TypeScale.body, FontWeight.Medium))
                    // The caption line is only composed when detail is non-null, so rows without
                    // it stay one line tall down to the minimum row height.
                    row.detail?.let { detail ->
                        BasicText(detail, style = style(colors.text2, TypeScale.caption))
                    }
                }
                // The pill reads row.state together with the palette's dark flag; the rest of its
                // styling is up to AnswerPill.
                AnswerPill(row.answer, row.state, colors.dark)
            }
        }
    }
}

/**
 * A card of share channels as icon rows. Each row is a min-56dp click target so the whole row picks
 * the channel.
 */
@Composable
fun ShareOptions(
    options: List<ShareOption>,
    colors: NetModeColors,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike the other cards, these dividers start 64dp in rather than at the card padding.
    Column(modifier = modifier.fillMaxWidth().card(colors)) {
        // The index, not the option, goes to onPick, so the caller must resolve it against the
        // same options list it passed in.
        options.forEachIndexed { i, opt ->
            if (i > 0) Box(Modifier.padding(start = 64.dp).fillMaxWidth().height(1.dp).background(colors.line))
            // The whole row is the click target with a Button role, and its height never drops
            // below 56dp even when the subtitle is short.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clickable(role = Role.Button) { onPick(i) }
                    .padding(horizontal = Dimens.cardPad, vertical = Dimens.rowPadV),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // A 32dp tinted tile holds the 20dp icon centered, leaving a 6dp margin on each
                // side.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(colors.surface2, RoundedCornerShape(Dimens.rTile)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has a null content description, so the title and subtitle text are
                    // what identify the channel.
                    androidx.compose.foundation.Image(rememberVectorPainter(opt.icon), null, colorFilter = ColorFilter.tint(colors.text),
                        modifier = Modifier.size(20.dp))
                }
                // Both the title and the subtitle are always drawn, so an empty subtitle still
                // adds a caption line.
                Column(Modifier.weight(1f)) {
                    BasicText(opt.title, style = style(colors.text, TypeScale.body, FontWeight.Medium))
                    BasicText(opt.subtitle, style = style(colors.text2, TypeScale.caption))
                }
            }
        }
    }
}

/**
 * Shown when notifications are off: an explanation and a full-width button that opens the settings.
 */
@Composable
fun NotificationsOff(
    text: String,
    buttonLabel: String,
    colors: NetModeColors,
    onOpenSettings: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.gutter)) {
        // The explanation uses the secondary text color so the button carries the emphasis.
        BasicText(text, style = style(colors.text2, TypeScale.body))
        // The button spans the full width; opening the settings is left to the caller's
        // onOpenSettings.
        PrimaryButton(buttonLabel, colors, onClick = onOpenSettings,
            modifier = Modifier.fillMaxWidth())
    }
}

/**
 * A card of radio choices with a check on the selected one. Each row is a radio target so the whole
 * row picks.
 */
@Composable
fun ChoiceList(
    options: List<String>,
    selected: Int,
    colors: NetModeColors,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth().card(colors)) {
        // Dividers follow the same rule as SiteList: one before each row after the first.
        options.forEachIndexed { i, label ->
            if (i > 0) Box(Modifier.padding(start = Dimens.cardPad).fillMaxWidth().height(1.dp).background(colors.line))
            // Selection is by index, so a selected value outside 0 until options.size, such as -1,
            // leaves every row unchecked.
            val isSel = i == selected
            // selectable with the RadioButton role reports the selected state to accessibility;
            // the check mark only moves once the caller updates selected after onPick.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = Dimens.categoryRow)
                    .selectable(selected = isSel, role = Role.RadioButton, onClick = { onPick(i) })
                    .padding(horizontal = Dimens.cardPad, vertical = Dimens.rowPadV),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                BasicText(
                    label,
                    modifier = Modifier.weight(1f),
                    style = style(colors.text, TypeScale.body),
                )
                // The check mark is purely visual with a null description, since the selected
                // state already comes from selectable.
                if (isSel) androidx.compose.foundation.Image(
                    rememberVectorPainter(NetModeIcons.Check),
                    null,
                    colorFilter = ColorFilter.tint(colors.text),
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

// A type-scale pair is (font size, line height).
private fun style(color: Color, size: Pair<TextUnit, TextUnit>, weight: FontWeight = FontWeight.Normal): TextStyle =
    TextStyle(color = color, fontSize = size.first, fontWeight = weight, lineHeight = size.second)
