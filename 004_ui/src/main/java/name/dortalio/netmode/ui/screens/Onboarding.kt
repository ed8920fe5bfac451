/*
 * Renders one page of a paged onboarding flow as a full-screen column with three parts: a top row
 * holding an optional skip action, a vertically centered body, and a footer with page dots, a
 * primary button and an optional secondary action. All text and optional parts come from the
 * OnboardingPage passed in. The screen keeps no state of its own and reports taps only through its
 * three callbacks, so the caller decides which page and index to show. The profile and language
 * feed the mode ring and the legend labels, and colors supplies every tint.
 */
package name.dortalio.netmode.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.ui.components.ModeRing
import name.dortalio.netmode.ui.icons.NetModeIcons
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.TypeScale

/**
 * index is the position highlighted among count dots, starting at zero. For index 1 and count 3,
 * the middle dot draws in colors.text and the other two in colors.line. An index outside 0 until
 * count highlights no dot. Every callback defaults to a no-op.
 */
@Composable
fun OnboardingScreen(
    page: OnboardingPage,
    index: Int,
    count: Int,
    profile: RegionProfile,
    language: String,
    colors: NetModeColors,
    modifier: Modifier = Modifier,
    onPrimary: () -> Unit = {},
    onSecondary: () -> Unit = {},
    onSkip: () -> Unit = {},
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.bg)
            .padding(Dimens.gutter),
    ) {
        // The top row keeps at least Dimens.touch height even when page.skip is null, so the body
        // does not move up on pages without a skip action.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = Dimens.touch),
            horizontalArrangement = Arrangement.End,
        ) {
            page.skip?.let { TextButton(it, colors, onSkip) }
        }

        // weight(1f) gives the body all the height left over after the top row and footer, which
        // pins the footer to the bottom. spacedBy with CenterVertically then centers the body's
        // children inside that space.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Dimens.sectionGap, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The ring is always given NetworkMode.WHITELIST as its mode, whatever the profile
            // holds.
            if (page.showLegend) {
                // The live mode ring, shown above the legend.
                ModeRing(NetworkMode.WHITELIST, profile, colors, language, diameter = Dimens.ringFull)
            }
            // The heading semantics let accessibility services treat the title as a heading when
            // navigating.
            BasicText(
                text = page.title,
                modifier = Modifier.semantics { heading() },
                style = TextStyle(
                    color = colors.text,
                    fontSize = TypeScale.displayS.first,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = TypeScale.displayS.second,
                ),
            )
            BasicText(
                text = page.text,
                style = TextStyle(
                    color = colors.text2,
                    fontSize = TypeScale.body.first,
                    textAlign = TextAlign.Center,
                    lineHeight = TypeScale.body.second,
                ),
            )
            if (page.showLegend) {
                // One row per simple state of the live profile, colored by its last mode.
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.gap), horizontalAlignment = Alignment.Start) {
                    profile.simpleStates.forEach { st ->
                        val mode = st.modes.last()
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // segmentColor can return null. In that case the canvas draws nothing,
                            // but the 10dp slot still takes up space, so the labels stay aligned.
                            val color = ModeVisuals.segmentColor(mode, profile, pro = false, dark = colors.dark)
                            Canvas(Modifier.size(10.dp)) {
                                color?.let { drawCircle(it) }
                            }
                            BasicText(
                                ModeVisuals.shortTitle(mode, profile, language),
                                style = TextStyle(color = colors.text, fontSize = TypeScale.body.first, lineHeight = TypeScale.body.second),
                            )
                        }
                    }
                }
            }
            // A page with no checks skips this block entirely, so no empty column adds spacing.
            if (page.checks.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.gap), horizontalAlignment = Alignment.Start) {
                    page.checks.forEach { line ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // contentDescription is null, so screen readers skip the icon and read
                            // only the line text beside it.
                            Image(
                                painter = rememberVectorPainter(NetModeIcons.Check),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                colorFilter = ColorFilter.tint(colors.text),
                            )
                            BasicText(
                                line,
                                style = TextStyle(color = colors.text, fontSize = TypeScale.body.first, lineHeight = TypeScale.body.second),
                            )
                        }
                    }
                }
            }
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Dimens.gap),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A count of zero draws no dots, but the empty row stays in the footer.
                repeat(count) { i ->
                    Canvas(Modifier.size(8.dp)) {
                        drawCircle(if (i == index) colors.text else colors.line)
                    }
                }
            }
            // The primary action is a full-width box. heightIn sets a 40dp minimum touch height,
            // and clickable with Role.Button announces it as a button to accessibility services.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .background(colors.button, RoundedCornerShape(Dimens.rButton))
                    .clickable(role = Role.Button, onClick = onPrimary),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    page.primary,
                    style = TextStyle(color = colors.onButton, fontSize = TypeScale.body.first, fontWeight = FontWeight.Medium, lineHeight = TypeScale.body.second),
                )
            }
            // When page.secondary is null nothing is composed here, so the primary button becomes
            // the last footer item.
            page.secondary?.let { TextButton(it, colors, onSecondary) }
        }
    }
}

/**
 * A borderless text action used for both skip and secondary. Because padding comes after
 * clickable, the 12dp horizontal padding falls inside the tappable area.
 */
@Composable
private fun TextButton(label: String, colors: NetModeColors, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            label,
            style = TextStyle(color = colors.text2, fontSize = TypeScale.body.first, lineHeight = TypeScale.body.second),
        )
    }
}
