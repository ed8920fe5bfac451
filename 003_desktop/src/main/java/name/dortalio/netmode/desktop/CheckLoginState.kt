/*
 * Queries launch-at-login on the IO dispatcher and stores the result, or the error text, in
 * Compose state.
 */
package name.dortalio.netmode.desktop

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun checkLoginState(
    launchAtLogin: LaunchAtLogin,
    loginEnabled: MutableState<Boolean>,
    loginError: MutableState<String>,
    loginReady: MutableState<Boolean>,
) {
    if (launchAtLogin.available) {
        runCatching { withContext(Dispatchers.IO) { launchAtLogin.isEnabled() } }
            .onSuccess { loginEnabled.value = it }
            .onFailure { loginError.value = it.message ?: it.javaClass.simpleName }
    }
    // Marked ready on every path, including unavailable or failed checks.
    loginReady.value = true
}
