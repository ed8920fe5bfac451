/*
 * Renders category results as one card of rows, each with an icon tile, a title, an optional
 * subtitle and an answer pill. CategoryList walks the rows in order and puts a divider before
 * every row except the first. It hands each row to CategoryListRow, which builds one spoken
 * sentence, adds click handling only when a callback is given, and lays out the three parts.
 * categoryIcon supplies the glyph, and the caller passes colors down unchanged.
 */
package name.dortalio.netmode.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import name.dortalio.netmode.core.model.CategoryIcon
import name.dortalio.netmode.ui.icons.NetModeIcons
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.TypeScale

/**
 * Default glyph for each category icon; an unknown icon falls back to the foreign one.
 */
fun categoryIcon(icon: CategoryIcon?): ImageVector = when (icon) {
    CategoryIcon.GOV -> NetModeIcons.CatGov
    CategoryIcon.SHOP -> NetModeIcons.CatShop
    CategoryIcon.CHAT -> NetModeIcons.CatChat
    CategoryIcon.LOCAL -> NetModeIcons.CatLocal
    CategoryIcon.FOREIGN, null -> NetModeIcons.CatForeign
}

/**
 * The Result card: a vertical list of per-category rows inside one shared `card` surface, separated
 * by hairline dividers.
 */
@Composable
fun CategoryList(
    rows: List<CategoryRow>,
    colors: NetModeColors,
    modifier: Modifier = Modifier,
    onClick: ((CategoryRow) -> Unit)? = null,
) {
    // The caller's modifier comes first in the chain, so fillMaxWidth and card are applied after
    // it. An empty list still draws the empty card surface.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier.fillMaxWidth().card(colors),
    ) {
        // The divider's start inset is cardPad + 32dp + 12dp: the 32dp icon tile plus the 12dp Row
        // spacing. Changing either value in CategoryListRow needs the same change here.
        rows.forEachIndexed { index, row ->
            if (index > 0) {
                // Hairline divider inset to align with text column (skip the icon column).
                Box(
                    Modifier
                        .padding(start = Dimens.cardPad + 32.dp + 12.dp)
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(colors.line),
                )
            }
            CategoryListRow(row, colors, onClick)
        }
    }
}

@Composable
private fun CategoryListRow(
    row: CategoryRow,
    colors: NetModeColors,
    onClick: ((CategoryRow) -> Unit)?,
) {
    // For title "Shop", answer "Yes" and subtitle "Card" this yields "Shop: Yes. Card"; without a
    // subtitle it yields "Shop: Yes".
    val spoken = buildString {
        append(row.title).append(": ").append(row.answer)
        row.subtitle?.let { append(". ").append(it) }
    }
    // heightIn keeps a minimum row height even when there is no subtitle. padding comes after
    // clickable, so the padded area is part of the touch target.
    val cellModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = Dimens.categoryRow)
        .let { base ->
            if (onClick != null) {
                // The handler is remembered with row and onClick as keys, so a new lambda is made
                // only when either key is unequal to its previous value.
                val handler = remember(row, onClick) { { onClick(row) } }
                base.clickable(onClick = handler)
            } else base
        }
        // The whole row is read out as one sentence.
        .clearAndSetSemantics { contentDescription = spoken }
        .padding(horizontal = Dimens.cardPad, vertical = Dimens.rowPadV)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = cellModifier,
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(32.dp)
                .background(colors.surface2, RoundedCornerShape(Dimens.rTile)),
        ) {
            // The icon gets no description of its own because the row's combined sentence already
            // covers it.
            Image(
                painter = rememberVectorPainter(categoryIcon(row.icon)),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(colors.text),
            )
        }
        // weight(1f) gives the text column all leftover width, which pushes AnswerPill to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            BasicText(
                text = row.title,
                style = TextStyle(
                    color = colors.text,
                    fontSize = TypeScale.body.first,
                    fontWeight = FontWeight.Medium,
                    lineHeight = TypeScale.body.second,
                ),
            )
            // This null check on subtitle matches the one in the spoken sentence, so what is seen
            // and what is heard stay the same.
            row.subtitle?.let {
                BasicText(
                    text = it,
                    style = TextStyle(
                        color = colors.text2,
                        fontSize = TypeScale.caption.first,
                        lineHeight = TypeScale.caption.second,
                    ),
                )
            }
        }
        // The pill receives the answer text, the row state and the colors.dark value.
        AnswerPill(
            row.answer,
            row.state,
            colors.dark,
        )
    }
}
