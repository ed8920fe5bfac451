/*
 * Renders a one-row header with a title that takes the remaining width, followed by two fixed-size
 * touch targets: a bell switch and a share button. The caller owns all state: bellOn, the dot
 * colour and the labels come in as parameters, and a tap only calls onBell or onShare. The bell
 * therefore shows a new state only after the caller passes a new bellOn. Each button replaces its
 * own semantics with one remembered block, so screen readers get a single label, role and action
 * per button.
 */
package name.dortalio.netmode.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.ui.icons.NetModeIcons
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.TypeScale

/** Top bar: header title + notification bell with status dot + share. */
@Composable
fun TopBar(
    title: String,
    colors: NetModeColors,
    bellOn: Boolean,
    bellDot: Color,
    bellLabel: String,
    bellStates: Pair<String, String>,
    shareLabel: String,
    onBell: () -> Unit,
    onShare: () -> Unit,
    modifier: Modifier = Modifier,
) = Row(
    modifier
        .fillMaxWidth()
        .height(Dimens.topBar)
        .padding(start = Dimens.gutter, end = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // weight(1f) gives the title all leftover width, which keeps the two buttons pinned to the end
    // of the row.
    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        CappedFontScale {
            BasicText(
                text = title,
                style = TextStyle(
                    color = colors.header,
                    fontSize = TypeScale.appTitle.first,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = TypeScale.appTitle.second,
                ),
            )
        }
    }
    // toggleable passes the proposed new value to this callback, but the value is ignored and
    // onBell fires instead. Remembering on onBell keeps the same lambda across recompositions
    // while the callback is unchanged.
    val onToggle = remember(onBell) { { _: Boolean -> onBell() } }
    // The keys cover every value the block reads, so a change to any of them rebuilds the
    // semantics; a missing key would leave a stale label or state for screen readers.
    val bellSemantics: SemanticsPropertyReceiver.() -> Unit = remember(bellLabel, bellOn, bellStates, onBell) {
        {
            contentDescription = bellLabel
            role = Role.Switch
            toggleableState = ToggleableState(bellOn)
            // The first entry of bellStates describes the on state and the second the off state.
            // For example, bellOn = true reads bellStates.first.
            stateDescription = if (bellOn) bellStates.first else bellStates.second
            // Returning true reports the accessibility click as handled.
            onClick { onBell(); true }
        }
    }
    // clearAndSetSemantics comes after toggleable and drops what toggleable added, which is why
    // the block above restates the role, state and click action itself.
    Box(
        modifier = Modifier
            .size(Dimens.touch)
            .toggleable(value = bellOn, onValueChange = onToggle, role = Role.Switch)
            .clearAndSetSemantics(bellSemantics),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(24.dp), contentAlignment = Alignment.TopStart) {
            // The filled circle is drawn only while the bell is on, and it is declared first so it
            // sits beneath the icon.
            if (bellOn) Box(Modifier.size(24.dp).background(colors.surface2, CircleShape))
            BarIcon(NetModeIcons.Bell, colors.text)
            // Aligned to the top-end corner and shifted 2 dp right and 2 dp up, the dot overhangs
            // the icon's corner.
            Canvas(
                modifier = Modifier
                    .size(Dimens.statusDot)
                    .align(Alignment.TopEnd)
                    .offset(x = 2.dp, y = (-2).dp),
            ) {
                // Background-coloured ring behind the dot so it stands out from the icon.
                val r = size.minDimension / 2f
                // The ring's radius is the dot's radius plus 2 dp. For example, an 8 dp dot has r
                // = 4 dp and a 6 dp ring, which leaves a 2 dp border once the dot is painted over
                // it.
                drawCircle(colors.bg, radius = r + 2.dp.toPx())
                // With no radius given, drawCircle uses half the smaller dimension, centred, so
                // the dot fills exactly r.
                drawCircle(bellDot)
            }
        }
    }
    val shareSemantics: SemanticsPropertyReceiver.() -> Unit = remember(shareLabel, onShare) {
        {
            contentDescription = shareLabel
            role = Role.Button
            onClick { onShare(); true }
        }
    }
    // As with the bell, the clickable semantics are replaced by shareSemantics, which supplies the
    // label, the button role and the click action.
    Box(
        modifier = Modifier
            .size(Dimens.touch)
            .clickable(role = Role.Button, onClickLabel = shareLabel, onClick = onShare)
            .clearAndSetSemantics(shareSemantics),
        contentAlignment = Alignment.Center,
    ) {
        // BarIcon passes a null contentDescription, because the enclosing Box already carries the
        // label.
        BarIcon(NetModeIcons.Share, colors.text)
    }
}

/** Tiny wrapper so bar icons share size + tint without per-call modifiers. */
@Composable
private fun BarIcon(icon: ImageVector, tint: Color) =
    Image(
        painter = rememberVectorPainter(icon),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        colorFilter = ColorFilter.tint(tint),
    )
