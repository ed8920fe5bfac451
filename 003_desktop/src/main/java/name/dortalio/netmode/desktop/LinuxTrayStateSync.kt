/*
 * Pushes one tray-state snapshot to the published Linux tray on the IO dispatcher.
 */
package name.dortalio.netmode.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class LinuxTrayStateSync(
    private val linuxState: LinuxTrayState,
    private val linuxTray: MutableState<LinuxTray?>,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            // Does nothing while no tray is published.
            linuxTray.value?.update(linuxState)
        }
    }
}
