/*
 * Draws small fully rounded label pills whose colours come from a `Ramp` and a dark-mode flag.
 * `answerRamp` turns a `CategoryState` into a ramp, and `AnswerPill` uses it to colour a text-only
 * pill. `StateBadge` takes a ramp directly and adds a leading check glyph. Both pills share the
 * same shape, minimum height and text style, so they line up when placed side by side.
 */
package name.dortalio.netmode.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.core.classify.CategoryState
import name.dortalio.netmode.ui.icons.NetModeIcons
import name.dortalio.netmode.ui.theme.Ramp
import name.dortalio.netmode.ui.theme.TypeScale

/**
 * Fifty percent corners make each end a full semicircle at any pill height.
 */
private val pillShape = RoundedCornerShape(50)

/** [CategoryState] → colour ramp (works=teal, partial=amber, down=red, unknown=gray). */
public fun answerRamp(state: CategoryState): Ramp = when (state) {
    // The `when` is an expression over the enum, so adding a state won't compile until it gets a
    // ramp here.
    CategoryState.WORKS -> Ramp.TEAL
    CategoryState.PARTIAL -> Ramp.AMBER
    CategoryState.DOWN -> Ramp.RED
    CategoryState.UNKNOWN -> Ramp.GRAY
}

/** Answer pill: tinted-background pill in the colour of the answer. */
@Composable
public fun AnswerPill(text: String, state: CategoryState, dark: Boolean, modifier: Modifier = Modifier) {
    val ramp = answerRamp(state)
    // The background is applied before the padding, so the tint also fills the padded area around
    // the text.
    Row(
        modifier = modifier.heightIn(min = 24.dp).background(ramp.pillBackground(dark), pillShape)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text and background colours come from the same ramp and `dark` flag, so they always
        // stay a matched pair.
        BasicText(text, style = labelStyle(ramp.pillText(dark)))
    }
}

/** State badge: a ramp-colour pill with a leading check glyph tinted like its text. */
@Composable
public fun StateBadge(text: String, ramp: Ramp, dark: Boolean, modifier: Modifier = Modifier) {
    // The start padding is 8dp and the end is 10dp, while `AnswerPill` uses 10dp on both sides.
    Row(
        modifier = modifier.heightIn(min = 24.dp).background(ramp.pillBackground(dark), pillShape)
            .padding(start = 8.dp, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null `contentDescription` makes accessibility services skip the glyph, leaving the
        // text to carry the meaning.
        Image(
            painter = rememberVectorPainter(NetModeIcons.Check),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            colorFilter = ColorFilter.tint(ramp.pillText(dark)),
        )
        BasicText(text, style = labelStyle(ramp.pillText(dark)))
    }
}

/**
 * `TypeScale.label` is read as a pair: `first` is the font size and `second` is the line height.
 */
@Suppress("DEPRECATION")
private fun labelStyle(color: Color): TextStyle = TextStyle(
    color = color,
    fontSize = TypeScale.label.first,
    fontWeight = FontWeight.Medium,
    lineHeight = TypeScale.label.second,
)
