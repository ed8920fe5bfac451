/*
 * Runs the launch-at-login toggle on the IO dispatcher and reports its outcome through Compose
 * states.
 */
package name.dortalio.netmode.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateLaunchAtLogin(
    launchAtLogin: LaunchAtLogin,
    enabled: Boolean,
    loginEnabled: MutableState<Boolean>,
    loginError: MutableState<String?>,
    loginReady: MutableState<Boolean>,
) {
    runCatching { withContext(Dispatchers.IO) { launchAtLogin.setEnabled(enabled) } }
        .onSuccess {
            // Stores the value setEnabled returns, which may differ from the requested flag.
            loginEnabled.value = it
            loginError.value = null
        }
        .onFailure { error -> loginError.value = error.message ?: error.javaClass.simpleName }
    // Set after success and failure alike.
    loginReady.value = true
}
