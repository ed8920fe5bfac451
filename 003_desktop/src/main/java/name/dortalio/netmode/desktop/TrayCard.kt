/*
 * Shows a small borderless, always-on-top card near the pointer that sums up the current network
 * mode and per-category answers, with buttons to run a check or open the main window.
 * TrayCardWindow hosts the card. It closes the card on Escape or when the window loses focus. Once
 * the content has set the window height, it finds the work area of the screen under the pointer
 * and places the card there through trayCardPosition. TrayCard draws everything from a
 * DesktopStatus and a RegionProfile, and its Check button calls repository.refresh.
 */
package name.dortalio.netmode.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import kotlinx.coroutines.flow.first
import name.dortalio.netmode.core.classify.CategoryState
import name.dortalio.netmode.core.classify.CategoryStatus
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.ui.components.PrimaryButton
import name.dortalio.netmode.ui.components.SecondaryButton
import name.dortalio.netmode.ui.components.ModeRing
import name.dortalio.netmode.ui.components.StateBadge
import name.dortalio.netmode.ui.components.answerRamp
import name.dortalio.netmode.ui.components.categoryIcon
import name.dortalio.netmode.ui.mode.HomeStates
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.mode.StatusInput
import name.dortalio.netmode.ui.mode.UiTexts
import name.dortalio.netmode.ui.theme.NetModeColors

// Places the card up and to the left of the pointer, clamped to the work area.
fun trayCardPosition(pointer: java.awt.Point, size: java.awt.Dimension, workArea: java.awt.Rectangle): java.awt.Point {
    // coerceAtLeast(0) keeps maxX at or above workArea.x when the card is wider than the area, so
    // the range passed to coerceIn below is never empty. For example, with a work area at x=0 that
    // is 1920 wide and a 340-wide card, maxX is 1580: a pointer at x=1900 gives 1560, and a
    // pointer at x=100 gives -240, which is clamped to 0.
    val maxX = workArea.x + (workArea.width - size.width).coerceAtLeast(0)
    val maxY = workArea.y + (workArea.height - size.height).coerceAtLeast(0)
    return java.awt.Point(
        (pointer.x - size.width).coerceIn(workArea.x, maxX),
        (pointer.y - size.height).coerceIn(workArea.y, maxY),
    )
}

@Composable
fun TrayCardWindow(
    repository: DesktopStatusRepository,
    status: DesktopStatus,
    language: String,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
) {
    // The Escape handler and the focus listener are created once per window, so they read this
    // updated state to call the latest onDismiss rather than the one from the first composition.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // The width matches the card's fixed 340 dp, and the unspecified height lets the window size
    // itself to the content. The positioning effect below waits on that height.
    val state = rememberWindowState(size = DpSize(340.dp, Dp.Unspecified))
    Window(
        onCloseRequest = onDismiss,
        state = state,
        title = "NetMode",
        undecorated = true,
        transparent = true,
        resizable = false,
        alwaysOnTop = true,
        onPreviewKeyEvent = { event ->
            if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
                currentOnDismiss()
                // Returning true consumes the Escape key so it is not passed on to the content.
                true
            } else {
                false
            }
        },
    ) {
        val window = this.window
        // The card closes as soon as it loses focus.
        DisposableEffect(window) {
            val listener = object : java.awt.event.WindowFocusListener {
                override fun windowGainedFocus(event: java.awt.event.WindowEvent) = Unit
                // Any loss of focus dismisses the card, including a click on another window or on
                // the tray icon.
                override fun windowLostFocus(event: java.awt.event.WindowEvent) = currentOnDismiss()
            }
            window.addWindowFocusListener(listener)
            // The listener is removed on dispose so a window whose card has left composition no
            // longer calls dismiss.
            onDispose { window.removeWindowFocusListener(listener) }
        }
        LaunchedEffect(window) {
            // The height is known only once the window has sized itself to the card's content.
            snapshotFlow { state.size }.first { it.height.isSpecified }
            // Falls back to the window's own location when no pointer information is available.
            val pointer = java.awt.MouseInfo.getPointerInfo()?.location ?: window.location
            // On several monitors, this picks the screen configuration whose bounds contain the
            // pointer, and otherwise falls back to the window's current one.
            val config = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
                .flatMap { it.configurations.toList() }
                .firstOrNull { it.bounds.contains(pointer) }
                ?: window.graphicsConfiguration
            // Insets are the screen edges taken up by system bars, and they are subtracted below
            // so the card does not cover them.
            val insets = java.awt.Toolkit.getDefaultToolkit().getScreenInsets(config)
            val workArea = java.awt.Rectangle(config.bounds).apply {
                x += insets.left
                y += insets.top
                width -= insets.left + insets.right
                height -= insets.top + insets.bottom
            }
            // Placed through the window state, which would otherwise put back its platform-default
            // place.
            val place = trayCardPosition(pointer, window.size, workArea)
            state.position = WindowPosition(place.x.dp, place.y.dp)
            // The window is brought forward and given focus so Escape reaches it. Focus also has
            // to be gained before the focus-loss listener can later dismiss the card.
            window.toFront()
            window.requestFocus()
        }
        // The card shows the repository's profile, and its Check button starts a refresh on the
        // repository.
        TrayCard(status, repository.profile, language, repository::refresh, onOpen)
    }
}

@Composable
fun TrayCard(status: DesktopStatus, profile: RegionProfile, language: String, onCheck: () -> Unit, onOpen: () -> Unit) {
    val colors = if (status.settings.lightTheme) NetModeColors.Light else NetModeColors.Dark
    // Before any check has produced categories, placeholders built from the profile with zero
    // counts and UNKNOWN state let the chip row still list every category.
    val categories = status.categories.ifEmpty {
        profile.categories.map { CategoryStatus(it.id, it.title, 0, 0, CategoryState.UNKNOWN) }
    }
    // When there is no verdict, the check time is passed as 0L.
    val home = HomeStates.simple(
        StatusInput(status.mode, status.verdict, status.checking, status.verdict?.checkedAt ?: 0L, categories),
        profile,
        language,
    )
    Column(
        Modifier.width(340.dp).clip(RoundedCornerShape(20.dp)).background(colors.surface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ModeRing(status.mode, profile, colors, language, Modifier, 64.dp, status.settings.proMode, status.checking)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                BasicText(ModeVisuals.title(status.mode, profile, status.settings.proMode, language), style = TextStyle(color = colors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold))
                ModeVisuals.badge(status.mode, profile, language)?.let { StateBadge(it, ModeVisuals.ramp(status.mode, profile), colors.dark) }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            home.categories.forEach { item ->
                val shortTitle = profile.categories.firstOrNull { it.id == item.id }?.shortTitle ?: item.title
                Row(
                    Modifier.heightIn(min = 30.dp).background(colors.surface2, RoundedCornerShape(15.dp)).semantics { contentDescription = "$shortTitle: ${item.answer}" }.padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Image(rememberVectorPainter(categoryIcon(item.icon)), null, Modifier.size(16.dp), colorFilter = ColorFilter.tint(colors.text2))
                    BasicText(shortTitle, style = TextStyle(color = colors.text, fontSize = 12.sp))
                    // The state dot takes the lighter ramp shade on a dark theme and the darker
                    // shade on a light theme.
                    answerRamp(item.state).let { ramp -> Box(Modifier.size(6.dp).background(if (colors.dark) ramp.c400 else ramp.c600, CircleShape)) }
                }
            }
        }
        BasicText(
            if (status.checking) UiTexts.CHECKING.resolve(language) else home.checkLine ?: if (language == "ru") "Ещё не проверено" else "Not checked yet",
            style = TextStyle(color = colors.text2, fontSize = 12.sp),
        )
        status.error?.let { BasicText(it, style = TextStyle(color = colors.text, fontSize = 12.sp)) }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // While a check is running, the Check button is replaced by plain text, so the card
            // offers no way to start a second check.
            if (status.checking) {
                BasicText(UiTexts.CHECKING.resolve(language), Modifier.weight(1f).padding(vertical = 12.dp), TextStyle(color = colors.text2, fontSize = 14.sp))
            } else {
                PrimaryButton(UiTexts.CHECK_SHORT.resolve(language), colors, onCheck)
            }
            SecondaryButton(if (language == "ru") "Открыть окно" else "Open window", colors, onOpen)
        }
    }
}
