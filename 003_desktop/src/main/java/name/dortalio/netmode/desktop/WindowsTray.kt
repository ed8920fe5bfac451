/*
 * Shows a Windows tray icon for the lifetime of the composable and a themed Swing menu on right
 * click. The TrayIcon and its listeners are created once. They read the latest menu state, theme,
 * error and callback through rememberUpdatedState, so each click builds a new menu from current
 * values. The menu is shown on an invisible 1x1 dialog placed inside the work area of the clicked
 * screen, and that dialog is disposed when the menu closes. Notifications from TrayState appear as
 * balloon messages, and every menu choice goes back to the caller as a LinuxTrayAction.
 */
package name.dortalio.netmode.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import com.formdev.flatlaf.FlatDarkLaf
import com.formdev.flatlaf.FlatLightLaf
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.Rectangle
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JCheckBoxMenuItem
import javax.swing.JDialog
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.UIManager
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener
import name.dortalio.netmode.ui.mode.UiTexts

/**
 * Builds a new menu on every call. It also changes global UIManager defaults, so it must run after
 * the caller sets up FlatLaf, or the FlatLaf setup would overwrite these values.
 */
internal fun windowsTrayMenu(
    state: LinuxTrayState,
    error: String?,
    action: (LinuxTrayAction) -> Unit,
): JPopupMenu {
    // The property may be missing or not a Boolean, and comparing with true treats both cases as
    // off.
    val contrast = Toolkit.getDefaultToolkit().getDesktopProperty("win.highContrast.on") == true
    if (contrast) {
        // Replacing the look and feel here discards the FlatLaf theme the caller just applied.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())   // high-contrast wins; don't restyle
    } else {
        UIManager.put("PopupMenu.borderCornerRadius", 8)
        UIManager.put("MenuItem.selectionArc", 8)
        UIManager.put("MenuItem.margin", Insets(7, 12, 7, 12))
        UIManager.put("CheckBoxMenuItem.margin", Insets(7, 12, 7, 12))
    }

    fun item(text: String, id: LinuxTrayAction) =
        JMenuItem(text).apply { addActionListener { action(id) } }

    return JPopupMenu().apply {
        // Heavyweight popup.
        isLightWeightPopupEnabled = false
        add(item(UiTexts.CHECK_SHORT.resolve(state.language), LinuxTrayAction.CHECK))
        // Only the code "ru" gets Russian labels; any other language falls back to English.
        add(item(if (state.language == "ru") "Открыть NetMode" else "Open NetMode", LinuxTrayAction.OPEN))
        addSeparator()
        // The check mark comes from state.pro, and a click only reports PRO, so the next menu
        // shows whatever state the caller stores.
        add(JCheckBoxMenuItem(UiTexts.PRO_MODE.resolve(state.language), state.pro).apply {
            addActionListener { action(LinuxTrayAction.PRO) }
        })
        add(JCheckBoxMenuItem(if (state.language == "ru") "Запускать при входе" else "Launch at login", state.login).apply {
            // A disabled item fires no action, so LOGIN is never sent when login launch is
            // unavailable.
            isEnabled = state.loginAvailable
            addActionListener { action(LinuxTrayAction.LOGIN) }
        })
        // The error appears as a greyed, unclickable line only when it is not null.
        error?.let { add(JMenuItem(it).apply { isEnabled = false }) }
        addSeparator()
        add(item(if (state.language == "ru") "Выход" else "Exit", LinuxTrayAction.EXIT))
    }
}

/**
 * System tray for Windows: a TrayIcon whose right click shows a Swing JPopupMenu,
 * themed with FlatLaf dark or light.
 */
@Composable
fun WindowsTray(
    icon: Painter,
    state: TrayState,
    menuState: LinuxTrayState,
    light: Boolean,
    error: String?,
    action: (LinuxTrayAction) -> Unit,
) {
    // The listeners below are created once inside remember, so they must read these holders to see
    // current arguments.
    val currentMenuState by rememberUpdatedState(menuState)
    val currentLight by rememberUpdatedState(light)
    val currentError by rememberUpdatedState(error)
    val currentAction by rememberUpdatedState(action)
    // Holds the latest anchor dialog, so the next right click and disposal can close it.
    var owner by remember { mutableStateOf<JDialog?>(null) }
    // Rasterized at 16x16 with density 1, and redone only when the painter changes.
    val awtImage = remember(icon) {
        icon.toAwtImage(Density(1f), LayoutDirection.Ltr, Size(16f, 16f))
    }
    // Keyed on nothing, so the icon keeps its first image until the SideEffect below replaces it.
    val trayIcon = remember {
        TrayIcon(awtImage).apply {
            isImageAutoSize = true
            addActionListener { currentAction(LinuxTrayAction.ACTIVATE) }
            addMouseListener(object : MouseAdapter() {
                override fun mouseReleased(event: MouseEvent) {
                    // Only a right-button release opens the menu; other clicks go through the
                    // action listener or are ignored.
                    if (event.button != MouseEvent.BUTTON3) {
                        return
                    }
                    // A single click must never leave two cards behind: drop any shown one.
                    owner?.dispose()
                    // Reapplied on every click, so a theme change takes effect the next time the
                    // menu opens.
                    if (currentLight) {
                        FlatLightLaf.setup()
                    } else {
                        FlatDarkLaf.setup()
                    }

                    val popup = windowsTrayMenu(currentMenuState, currentError, currentAction)

                    // Invisible 1x1 window that the popup is shown on.
                    val anchor = JDialog(null as Frame?).apply {
                        isUndecorated = true
                        type = Window.Type.UTILITY
                        isAlwaysOnTop = true
                        setSize(1, 1)
                    }
                    owner = anchor

                    // Place the card inside the work area of the screen that was clicked.
                    val gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .screenDevices.flatMap { it.configurations.toList() }
                        .firstOrNull { it.bounds.contains(event.point) }
                        ?: anchor.graphicsConfiguration
                    val insets = Toolkit.getDefaultToolkit().getScreenInsets(gc)
                    val bounds = gc.bounds
                    // Example: a 1920x1080 screen at 0,0 with a 40-pixel bottom inset gives
                    // Rectangle(0, 0, 1920, 1040).
                    val workArea = Rectangle(
                        bounds.x + insets.left, bounds.y + insets.top,
                        bounds.width - insets.left - insets.right,
                        bounds.height - insets.top - insets.bottom,
                    )
                    anchor.location = trayCardPosition(event.point, popup.preferredSize, workArea)
                    popup.addPopupMenuListener(object : PopupMenuListener {
                        override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) = Unit
                        // Closing or cancelling the menu disposes the anchor, so no invisible
                        // dialog stays behind.
                        override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {
                            anchor.dispose()
                        }
                        override fun popupMenuCanceled(e: PopupMenuEvent) {
                            anchor.dispose()
                        }
                    })
                    // Swing can only show a popup on an invoker that is showing on screen, so the
                    // anchor is made visible first.
                    anchor.isVisible = true
                    anchor.toFront()
                    anchor.requestFocus()

                    // Origin 0,0 puts the menu's top-left corner at the anchor's location from
                    // trayCardPosition.
                    popup.show(anchor.contentPane, 0, 0)
                }
            })
        }
    }
    // Runs after every successful composition, keeping the image and tooltip in sync with the
    // latest arguments.
    SideEffect {
        trayIcon.image = awtImage
        trayIcon.toolTip = menuState.tooltip
    }
    // Collection restarts if the icon or TrayState changes, and each Compose notification type
    // maps to its AWT message type.
    LaunchedEffect(trayIcon, state) {
        state.notificationFlow.collect { notification ->
            trayIcon.displayMessage(
                notification.title,
                notification.message,
                when (notification.type) {
                    Notification.Type.Error -> TrayIcon.MessageType.ERROR
                    Notification.Type.Warning -> TrayIcon.MessageType.WARNING
                    Notification.Type.Info -> TrayIcon.MessageType.INFO
                    Notification.Type.None -> TrayIcon.MessageType.NONE
                },
            )
        }
    }
    // The icon is added once on entry. On leaving, any open anchor is disposed before the icon is
    // removed.
    DisposableEffect(trayIcon) {
        SystemTray.getSystemTray().add(trayIcon)
        onDispose {
            owner?.dispose()
            SystemTray.getSystemTray().remove(trayIcon)
        }
    }
}
