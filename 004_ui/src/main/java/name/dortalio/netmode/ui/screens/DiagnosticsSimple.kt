/*
 * Builds a diagnostics screen in Compose as a column of three titled cards: reason lines with
 * check or cross icons, a connection text, and a speed card with an optional result above a
 * measure button. DiagnosticsSimple passes each card's content to the private Card helper, which
 * draws a heading title and then that content. The body function supplies the text style shared by
 * the plain text lines. Measuring state, the click callback and reduceMotion go straight through
 * to SpeedMeasurement, so the caller owns the measurement state.
 */
package name.dortalio.netmode.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.ui.components.card
import name.dortalio.netmode.ui.components.SpeedMeasurement
import name.dortalio.netmode.ui.icons.NetModeIcons
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.Ramp
import name.dortalio.netmode.ui.theme.TypeScale

/**
 * Reasons beyond this count are dropped, not wrapped; a list of five shows only the first three.
 */
private const val MAX_REASONS = 3

/**
 * Simple diagnostics: a card with up to three reason lines, a connection card,
 * then one speed button with its result. No charts.
 */
@Composable
fun DiagnosticsSimple(
    whyTitle: String,
    reasons: List<ReasonLine>,
    connectionTitle: String,
    connection: String,
    speedTitle: String,
    speedResult: String?,
    speedButton: String,
    colors: NetModeColors,
    modifier: Modifier = Modifier,
    onMeasure: () -> Unit = {},
    measuring: Boolean = false,
    reduceMotion: Boolean = false,
) {
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.gutter),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Why card — capped at three lines.
        Card(whyTitle, colors) {
            // take returns every item when there are fewer than three, and an empty list leaves
            // only the title in the card.
            reasons.take(MAX_REASONS).forEach { r ->
                Row(
                    Modifier.clearAndSetSemantics { contentDescription = r.spoken },
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Reasons with ok set use the teal ramp and the others use the red one; the
                    // dark theme tints with the 100 shade and the light theme with the 600 shade.
                    val ramp = if (r.ok) Ramp.TEAL else Ramp.RED
                    // The icon has no description because clearAndSetSemantics on the row replaces
                    // all child semantics with r.spoken, so a screen reader announces one phrase
                    // per row.
                    Image(
                        rememberVectorPainter(if (r.ok) NetModeIcons.Check else NetModeIcons.Cross),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        colorFilter = ColorFilter.tint(if (colors.dark) ramp.c100 else ramp.c600),
                    )
                    BasicText(r.text, style = body(colors))
                }
            }
        }

        Card(connectionTitle, colors) { BasicText(connection, style = body(colors)) }

        // Speed card — optional result above the measure button.
        Card(speedTitle, colors) {
            // When speedResult is null, the card shows only its title and the button.
            if (speedResult != null) {
                BasicText(speedResult, style = body(colors))
            }
            // Arguments are passed by position, so their order must follow SpeedMeasurement's
            // parameter list.
            SpeedMeasurement(
                speedButton,
                measuring,
                colors,
                onMeasure,
                reduceMotion,
            )
        }
    }
}

/**
 * Wraps content in a full-width column styled by the card modifier and padded by Dimens.cardPad,
 * with the title marked as a heading so accessibility services can move between cards.
 */
@Composable
private fun Card(title: String, colors: NetModeColors, content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .card(colors)
            .padding(Dimens.cardPad),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // TypeScale.title is a pair read as font size first and line height second.
        BasicText(title, Modifier.semantics { heading() }, TextStyle(color = colors.text, fontSize = TypeScale.title.first, fontWeight = FontWeight.SemiBold, lineHeight = TypeScale.title.second))
        content()
    }
}

/**
 * Styles reason, connection and result text with the theme text colour and the TypeScale.body size
 * and line height.
 */
private fun body(colors: NetModeColors) = TextStyle(color = colors.text, fontSize = TypeScale.body.first, lineHeight = TypeScale.body.second)
