package name.dortalio.netmode.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun Action(
    label: String,
    background: Color,
    foreground: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .background(background, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 17.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Label(label, foreground, 14, bold = true)
    }
}

@Composable
fun Label(text: String, color: Color, size: Int, bold: Boolean = false, modifier: Modifier = Modifier) = BasicText(
    text,
    modifier,
    style = TextStyle(color = color, fontSize = size.sp, fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal),
)

// Switches launch-at-login in the background; ignored while a previous change is still running.
private fun onLoginToggle(
    launchAtLogin: LaunchAtLogin,
    scope: CoroutineScope,
    loginReady: MutableState<Boolean>,
    loginEnabled: MutableState<Boolean>,
    loginError: MutableState<String?>,
    enabled: Boolean,
) {
    if (!launchAtLogin.available || !loginReady.value) return
    // Cleared before the coroutine starts, so a second toggle while setEnabled is still running is
    // dropped by the guard above.
    loginReady.value = false
    scope.launch {
        try {
            launchAtLogin.setEnabled(enabled)
            // Reached only if setEnabled did not throw, so after a failure loginEnabled keeps its
            // previous value.
            loginEnabled.value = enabled
            loginError.value = null
        } catch (e: Exception) {
            // Exception messages can be null, which leaves loginError empty even though the change
            // failed.
            loginError.value = e.message
        } finally {
            // Runs on success and failure alike, so toggling is never left blocked after an error.
            loginReady.value = true
        }
    }
}

private fun onTrayAction(
    repository: DesktopStatusRepository,
    openWindow: () -> Unit,
    changeLogin: (Boolean) -> Unit,
    applicationScope: ApplicationScope,
    cardVisible: MutableState<Boolean>,
    loginEnabled: MutableState<Boolean>,
    action: LinuxTrayAction,
) {
    when (action) {
        LinuxTrayAction.ACTIVATE -> cardVisible.value = !cardVisible.value
        LinuxTrayAction.CHECK -> repository.refresh()
        LinuxTrayAction.OPEN -> openWindow()
        // Flips the current setting, while onProModeChange sets whatever value it is given.
        LinuxTrayAction.PRO -> repository.updateSettings { it.copy(proMode = !it.proMode) }
        // The tray sends the inverse of the state currently shown, rather than an explicit value.
        LinuxTrayAction.LOGIN -> changeLogin(!loginEnabled.value)
        LinuxTrayAction.EXIT -> applicationScope.exitApplication()
    }
}

private fun repositoryDisposable(
    repository: DesktopStatusRepository,
    disposableEffect: DisposableEffectScope,
): DisposableEffectResult {
    // The repository is closed when this effect leaves composition.
    return disposableEffect.onDispose {
        repository.close()
    }
}

private fun onProModeChange(repository: DesktopStatusRepository, checked: Boolean) {
    repository.updateSettings { it.copy(proMode = checked) }
}

// With a tray icon the window is only hidden; without one, closing it quits the app.
private fun handleTrayExit(
    traySupported: Boolean,
    applicationScope: ApplicationScope,
    visible: MutableState<Boolean>,
) {
    if (traySupported) {
        visible.value = false
    } else {
        applicationScope.exitApplication()
    }
}
