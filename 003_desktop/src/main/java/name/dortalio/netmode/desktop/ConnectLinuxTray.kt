package name.dortalio.netmode.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Connects the Linux tray icon with the current [latestLinuxState]. [linuxAction] is read at
 * each callback, so the latest handler is always the one invoked.
 */
internal fun connectLinuxTray(
    latestLinuxState: State<LinuxTrayState>,
    openWindow: () -> Unit,
    nativeTrayAvailable: MutableState<Boolean>,
    linuxAction: State<(LinuxTrayAction) -> Unit>,
): LinuxTray? = LinuxTray.connect(
    initial = latestLinuxState.value,
    onAvailability = { available ->
        // The tray icon went away after being available: reveal the window so the app is
        // not left without any visible entry point.
        if (!available && nativeTrayAvailable.value) openWindow()
        nativeTrayAvailable.value = available
    },
    onAction = { action -> linuxAction.value(action) },
)
