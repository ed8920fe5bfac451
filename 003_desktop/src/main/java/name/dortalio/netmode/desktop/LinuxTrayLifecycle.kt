/*
 * Owns the native Linux tray for as long as the calling coroutine runs. It connects on the IO
 * dispatcher, publishes the tray through shared state, then suspends until cancelled and closes
 * it.
 */
package name.dortalio.netmode.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

internal class LinuxTrayLifecycle(
    private val latestLinuxState: State<LinuxTrayState>,
    private val openWindow: () -> Unit,
    private val nativeTrayAvailable: MutableState<Boolean>,
    private val linuxAction: State<(LinuxTrayAction) -> Unit>,
    private val linuxTray: MutableState<LinuxTray?>,
) {
    suspend fun run() {
        // Connecting runs off the calling thread, and the result may be null, which the later code
        // treats as no tray.
        val nativeTray = withContext(Dispatchers.IO) {
            connectLinuxTray(
                latestLinuxState = latestLinuxState,
                openWindow = openWindow,
                nativeTrayAvailable = nativeTrayAvailable,
                linuxAction = linuxAction,
            )
        }
        linuxTray.value = nativeTray
        try {
            // Keeps the tray alive until the surrounding coroutine is cancelled.
            awaitCancellation()
        } finally {
            // Release the native tray even when the effect is cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                nativeTray?.close()
            }
        }
    }
}
