/*
 * On each run, alerts only when tray support is flagged, the mode differs from the last run's and
 * alerts are enabled. The alert goes through the native Linux tray when one is available and
 * through the Compose tray otherwise.
 */
package name.dortalio.netmode.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import name.dortalio.netmode.core.model.NetworkMode

internal class TrayAlertOnModeChange(
    private val traySupported: Boolean,
    private val trayState: TrayState,
    private val title: String,
    private val previousMode: MutableState<NetworkMode?>,
    private val status: State<DesktopStatus>,
    private val nativeTrayAvailable: MutableState<Boolean>,
    private val linuxTray: MutableState<LinuxTray?>,
) {
    suspend fun run() {
        if (
            traySupported &&
            previousMode.value != status.value.mode &&
            status.value.settings.alertOnModeChange
        ) {
            // The native path needs a published tray, and if none is set, no alert appears.
            if (nativeTrayAvailable.value) {
                withContext(Dispatchers.IO) {
                    linuxTray.value?.notify(title)
                }
            } else {
                trayState.sendNotification(Notification("NetMode", title))
            }
        }
        // Recorded on every call, even when no alert is sent, so each change is reported only
        // once.
        previousMode.value = status.value.mode
    }
}
