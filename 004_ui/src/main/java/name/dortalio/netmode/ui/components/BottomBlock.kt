/*
 * Draws the bottom region of the screen in Compose: a strip holding a check button, a 1dp
 * separator line, and a tab navigation bar. The caller owns tab selection and the check state,
 * passing them in as `selected` and `checking` and getting changes back through `onSelect` and
 * `onClick`. The check button is passed into `BottomBlock` as a composable slot. `CappedFontScale`
 * wraps `CheckButton` and the nav row so that large system font sizes cannot overflow their fixed
 * heights. Tab labels are looked up by position against `Tab.entries`.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.ui.icons.NetModeIcons
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.TypeScale

// Text style with the given color, size, line height and weight.
private fun style(color: Color, size: TextUnit, line: TextUnit, weight: FontWeight) =
    TextStyle(color = color, fontSize = size, fontWeight = weight, lineHeight = line)

// Provides a density whose font scale is capped at 1.3.
@Composable
internal fun CappedFontScale(content: @Composable () -> Unit) {
    val base = LocalDensity.current
    // Only the font scale is capped; the pixel density is kept. For example, a system font scale
    // of 2.0 is lowered to `FIXED_GEOMETRY_MAX_SCALE`, while 0.85 passes through unchanged.
    val capped = Density(density = base.density, fontScale = base.fontScale.coerceAtMost(TypeScale.FIXED_GEOMETRY_MAX_SCALE))
    CompositionLocalProvider(LocalDensity provides capped, content = content)
}

@Composable
fun CheckButton(
    label: String,
    checkingLabel: String,
    checking: Boolean,
    colors: NetModeColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) = CappedFontScale {
    // The same string feeds both the visible text and the spoken description, so the two always
    // agree.
    val shownLabel = if (checking) checkingLabel else label
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.gutter)
            .height(Dimens.checkButtonHeight)
            .widthIn(min = Dimens.checkButtonMinWidth)
            .background(colors.button, RoundedCornerShape(Dimens.rButton))
            .clearAndSetSemantics {
                // Clearing the semantics merges the icon and the text into one accessibility node
                // that carries only this description.
                contentDescription = shownLabel
                role = Role.Button
                if (checking) disabled()
                // Returning false while checking tells accessibility services the action was
                // refused, which matches `clickable(enabled = !checking)` below.
                onClick { if (checking) false else { onClick(); true } }
            }
            .clickable(enabled = !checking, onClick = onClick)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no description of its own; the cleared semantics above
        // would drop one anyway.
        Image(
            painter = rememberVectorPainter(image = NetModeIcons.Refresh),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            colorFilter = ColorFilter.tint(colors.onButton),
        )
        BasicText(
            text = shownLabel,
            style = style(
                colors.onButton,
                TypeScale.body.first,
                TypeScale.body.second,
                FontWeight.Medium,
            ),
        )
    }
}

/**
 * Bottom region: check-action strip on the background color, a 1dp separator line,
 * then the nav bar.
 */
@Composable
fun BottomBlock(
    selected: Tab,
    tabLabels: List<String>,
    tabSpoken: (Tab) -> String,
    colors: NetModeColors,
    onSelect: (Tab) -> Unit,
    checkButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The total height is the 56dp strip, plus the 1dp separator, plus `navBar - 1dp`. That adds
    // up to 56dp plus `Dimens.navBar`.
    Column(modifier.fillMaxWidth()) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(colors.bg),
            contentAlignment = Alignment.Center,
        ) { checkButton() }
        // separator above the nav bar only; the strip above is bg-flush
        Box(
            Modifier.fillMaxWidth().height(1.dp).background(colors.line),
        )
        // Only the nav row is capped here. The strip above has a fixed height but renders whatever
        // the slot supplies.
        CappedFontScale {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(Dimens.navBar - 1.dp) // net total stays at Dimens.navBar
                    .background(colors.navBar),
                verticalAlignment = Alignment.CenterVertically,
            ) {
            // The index `i` reads `tabLabels`, so labels must follow `Tab.entries` order. A list
            // shorter than the number of tabs throws when indexed.
            Tab.entries.forEachIndexed { i, tab ->
                val isSel = tab == selected
                // This tint colours the label. The icon of a selected tab uses `onButton` instead,
                // because it sits on the `navPill` background.
                val tint = if (isSel) colors.button else colors.text2
                Column(
                    Modifier
                        .weight(1f)
                        .selectable(selected = isSel, role = Role.Tab) { onSelect(tab) }
                        .clearAndSetSemantics {
                            contentDescription = tabSpoken(tab)
                            role = Role.Tab
                            this.selected = isSel
                            // This always reports success, so tapping the tab that is already
                            // selected still calls `onSelect`.
                            onClick { onSelect(tab); true }
                        }
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // An unselected tab's pill uses the bar's own colour, so it is invisible.
                    // `RoundedCornerShape(50)` means 50 percent, which gives the 26dp-high pill
                    // fully round 13dp ends.
                    Box(
                        Modifier.size(40.dp, 26.dp).background(
                            if (isSel) colors.navPill else colors.navBar,
                            RoundedCornerShape(50),
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = rememberVectorPainter(image = tab.icon),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            colorFilter = ColorFilter.tint(if (isSel) colors.onButton else tint),
                        )
                    }
                    // Each tab column gets an equal weighted share of the width, so long labels
                    // are cut to one line with an ellipsis instead of wrapping.
                    BasicText(
                        text = tabLabels[i],
                        modifier = Modifier.padding(horizontal = 2.dp),
                        style = style(
                            tint,
                            TypeScale.nav.first,
                            TypeScale.nav.second,
                            if (isSel) FontWeight.SemiBold else FontWeight.Medium,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            }
        }
    }
}
