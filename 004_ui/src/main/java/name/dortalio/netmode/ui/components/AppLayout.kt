/*
 * Draws the app's outer frame and navigation chrome in Compose, and holds no state of its own.
 * AppScaffold picks a column layout or a rail layout from the WindowClass and places the caller's
 * composable slots inside it. NavRail draws a vertical bar with the app mark, one selectable item
 * for each Tab entry, and a check action at the foot. Selection, labels and the checking flag all
 * arrive as parameters, and user actions leave only through the onSelect and onCheck callbacks.
 * AppMark paints the logo from the four APP_MARK_COLORS.
 */
package name.dortalio.netmode.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.ui.icons.NetModeIcons
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.Ramp
import name.dortalio.netmode.ui.theme.TypeScale

/**
 * The app's one reusable frame.
 *
 * Layouts by window class:
 *  - PHONE   : single column with top bar, primary content and bottom block.
 *  - RAIL    : nav rail + content column.
 *  - TWO_PANE: nav rail + primary | secondary panes.
 *
 * Pure composition with slots: which composable fills a slot is the caller's decision; only
 * the layout skeleton lives here. With TWO_PANE and no secondary it renders the primary pane
 * alone.
 */
@Composable
fun AppScaffold(
    windowClass: WindowClass,
    colors: NetModeColors,
    topBar: @Composable () -> Unit,
    bottomBlock: @Composable () -> Unit,
    rail: @Composable () -> Unit,
    primary: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    secondary: (@Composable () -> Unit)? = null,
    overlay: @Composable () -> Unit = {},
) {
    // The outer Box lets the overlay slot, composed last, be drawn above every layout branch,
    // including the rail and the bars.
    Box(modifier.fillMaxSize().background(colors.bg)) {
        when (windowClass) {
            WindowClass.PHONE -> Column(Modifier.fillMaxSize()) {
                topBar()
                // weight(1f) gives primary whatever height is left after topBar and bottomBlock
                // are measured, so bottomBlock stays at the bottom edge.
                Box(Modifier.fillMaxWidth().weight(1f)) { primary() }
                bottomBlock()
            }

            // In both rail layouts bottomBlock is never composed, so anything the caller puts
            // there appears only on phones.
            WindowClass.RAIL,
            WindowClass.TWO_PANE,
            -> Row(Modifier.fillMaxSize()) {
                rail()
                // The content column takes the width left after the rail has measured itself.
                Column(Modifier.fillMaxHeight().weight(1f)) {
                    topBar()
                    // TWO_PANE with a null secondary falls to the else branch and looks exactly
                    // like RAIL.
                    if (windowClass == WindowClass.TWO_PANE && secondary != null) {
                        Row(Modifier.fillMaxWidth().weight(1f)) {
                            // The primary pane has a fixed width of PRIMARY_PANE. The secondary
                            // pane gets the remaining width after the one-dp divider.
                            Box(Modifier.width(WindowClass.PRIMARY_PANE).fillMaxHeight()) { primary() }
                            Box(Modifier.width(1.dp).fillMaxHeight().background(colors.line))
                            // The horizontal padding is the difference between gutterWide and
                            // gutter, applied on both sides of the secondary pane.
                            Box(
                                Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .padding(horizontal = Dimens.gutterWide - Dimens.gutter),
                            ) { secondary() }
                        }
                    } else {
                        Box(Modifier.fillMaxWidth().weight(1f)) { primary() }
                    }
                }
            }
        }
        // Because it comes after the layout, the overlay is drawn on top of it.
        overlay()
    }
}

/**
 * The large-screen navigation rail: app mark, one item per tab, and the check/refresh
 * button at the foot, followed by a one-dp divider line.
 */
@Composable
fun NavRail(
    selected: Tab,
    tabLabels: List<String>,
    tabSpoken: (Tab) -> String,
    checkLabel: String,
    checkingLabel: String,
    checking: Boolean,
    colors: NetModeColors,
    onSelect: (Tab) -> Unit,
    onCheck: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // The Row places the coloured rail column beside the one-dp divider drawn at the end of this
    // function.
    Row(modifier.fillMaxHeight()) {
        CappedFontScale {
            // Subtracting 1.dp keeps the column plus the divider at exactly RAIL_WIDTH. The
            // compact flag only reduces the vertical padding and spacing.
            Column(
                Modifier
                    .width(WindowClass.RAIL_WIDTH - 1.dp)
                    .fillMaxHeight()
                    .background(colors.navBar)
                    .padding(vertical = if (compact) 8.dp else 16.dp),
                verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The mark always has a 32.dp side, whatever the compact setting.
                AppMark(32.dp, colors)
                Spacer(Modifier.size(if (compact) 4.dp else 12.dp))

                // Labels are looked up by each tab's position in Tab.entries. tabLabels must
                // therefore have at least as many items as there are entries, or BasicText's
                // lookup throws an index error.
                Tab.entries.forEachIndexed { i, tab ->
                    val isSelected = tab == selected
                    // One tint is shared by the icon and the label, so a selected tab shows both
                    // in colors.text.
                    val tint = if (isSelected) colors.text else colors.text2
                    // selectable handles touches. clearAndSetSemantics then drops the semantics of
                    // the icon and label inside this column and substitutes its own.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = isSelected,
                                role = Role.Tab,
                                onClick = { onSelect(tab) },
                            )
                            .clearAndSetSemantics {
                                // Screen readers announce tabSpoken(tab) rather than the short
                                // visible label.
                                contentDescription = tabSpoken(tab)
                                role = Role.Tab
                                this.selected = isSelected
                                // Returning true reports the accessibility click as handled.
                                onClick { onSelect(tab); true }
                            }
                            .padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // RoundedCornerShape(50) means 50 percent corners, which gives pill ends.
                        // An unselected tab uses the navBar colour, so its pill blends into the
                        // rail.
                        Box(
                            Modifier
                                .size(56.dp, 32.dp)
                                .background(if (isSelected) colors.navPill else colors.navBar, RoundedCornerShape(50)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The null description is fine because the parent's semantics already
                            // describe the tab.
                            Image(
                                rememberVectorPainter(tab.icon),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                colorFilter = ColorFilter.tint(tint),
                            )
                        }
                        // With maxLines 1 and ellipsis, a long label is cut to the rail width
                        // instead of wrapping.
                        BasicText(
                            tabLabels[i],
                            modifier = Modifier.padding(horizontal = 4.dp),
                            style = TextStyle(
                                color = tint,
                                fontSize = TypeScale.label.first, textAlign = TextAlign.Center,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                                lineHeight = TypeScale.label.second,
                            ),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }

                // The weighted spacer takes all spare height, which pushes the check item to the
                // foot of the rail.
                Spacer(Modifier.weight(1f))

                // The "run a check now" action as a rail item at the foot of the rail.
                val checkText = if (checking) checkingLabel else checkLabel
                // The semantics sit on the whole column, but only the circle below reacts to
                // touch. disabled() while checking mirrors clickable(enabled = !checking).
                Column(
                    Modifier.clearAndSetSemantics {
                        contentDescription = checkText
                        role = Role.Button
                        if (checking) disabled()
                        onClick { onCheck(); true }
                    },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Taps go to this 56.dp circle alone. It ignores them while checking is true,
                    // and the label beneath is not clickable.
                    Box(
                        Modifier
                            .size(56.dp)
                            .background(colors.button, CircleShape)
                            .clickable(enabled = !checking, onClick = onCheck),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            rememberVectorPainter(NetModeIcons.Refresh),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            colorFilter = ColorFilter.tint(colors.onButton),
                        )
                    }
                    // The label switches to checkingLabel while a check runs and is always drawn
                    // in text2.
                    BasicText(
                        checkText,
                        modifier = Modifier.padding(horizontal = 4.dp),
                        style = TextStyle(
                            color = colors.text2,
                            fontSize = TypeScale.label.first, textAlign = TextAlign.Center,
                            lineHeight = TypeScale.label.second,
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        // This divider is the rail's right edge and runs the full height.
        Box(Modifier.width(1.dp).fillMaxHeight().background(colors.line))
    }
}

/** The app mark: four coloured arcs, one per quarter, around a centre dot. */
@Composable
fun AppMark(
    size: Dp,
    colors: NetModeColors,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.size(size)) {
        // Stroke width is 14 percent of the shorter side. At 32.dp that is 4.48.dp.
        val side = this.size.minDimension
        val stroke = side * 0.14f
        // Insetting by half the stroke keeps the stroke inside the canvas. At 32.dp the arc box is
        // 27.52.dp square.
        val topLeft = Offset(stroke / 2f, stroke / 2f)
        // The box uses width and height separately, so a non-square canvas would draw ovals.
        val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
        val gapDeg = 22f
        // Angle 0 is three o'clock and angles grow clockwise. For i = 0 the arc starts at -79° and
        // sweeps 68°, ending at -11°, which is the top-right quarter. Each 22° gap is split evenly
        // between neighbouring arcs, though the round caps reach partly into it.
        APP_MARK_COLORS.forEachIndexed { i, c ->
            drawArc(
                color = c,
                startAngle = -90f + i * 90f + gapDeg / 2f,
                sweepAngle = 90f - gapDeg,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        // The centre dot's radius is 10 percent of the shorter side, 3.2.dp at 32.dp. It is
        // centred by default.
        drawCircle(color = colors.text, radius = side * 0.10f)
    }
}

/** Arc colours of the app mark, clockwise from the top. */
private val APP_MARK_COLORS = listOf(
    Ramp.RED.c400,
    Color(0xffef9f27),
    Ramp.GREEN.c400,
    Ramp.TEAL.c400,
)
