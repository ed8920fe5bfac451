package name.dortalio.netmode.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuScope
import java.awt.Dimension
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.ui.mode.UiTexts

// This file holds a part of the MainKt declarations: the tray menu and window
// content builders, plus the state accessors they read and write.
// Members used here that are declared in other parts of the class:
//   private fun changeLoginChecked(repository: DesktopStatusRepository, checked: Boolean)
//   fun readStatus(status: State<DesktopStatus>): DesktopStatus
//   private fun readOpenRequest(openRequest: MutableState<Int>): Int
//   MainWindow
fun readLinuxTray(linuxTray: MutableState<LinuxTray?>): LinuxTray? = linuxTray.value

fun writeLinuxTray(linuxTray: MutableState<LinuxTray?>, value: LinuxTray?) {
  linuxTray.value = value
}

fun readNativeTrayAvailable(available: MutableState<Boolean>): Boolean = available.value

fun writeNativeTrayAvailable(available: MutableState<Boolean>, value: Boolean) {
  available.value = value
}

private fun readLoginEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

fun writeLoginEnabled(enabled: MutableState<Boolean>, value: Boolean) {
  enabled.value = value
}

private fun readLoginReady(ready: MutableState<Boolean>): Boolean = ready.value

fun writeLoginReady(ready: MutableState<Boolean>, value: Boolean) {
  ready.value = value
}

private fun readLoginError(error: MutableState<String?>): String? = error.value

fun writeLoginError(error: MutableState<String?>, value: String?) {
  error.value = value
}

fun readLatestLinuxState(state: State<LinuxTrayState?>): LinuxTrayState? = state.value

fun readLinuxAction(action: State<(LinuxTrayAction) -> Unit>): (LinuxTrayAction) -> Unit =
  action.value

fun readPreviousMode(mode: MutableState<NetworkMode>): NetworkMode = mode.value

fun writePreviousMode(mode: MutableState<NetworkMode>, value: NetworkMode) {
  mode.value = value
}

@Composable
private fun MenuScope.trayMenu(
  language: String,
  repository: DesktopStatusRepository,
  openWindow: () -> Unit,
  launchAtLogin: LaunchAtLogin,
  changeLogin: (Boolean) -> Unit,
  application: ApplicationScope,
  status: State<DesktopStatus>,
  loginEnabled: MutableState<Boolean>,
  loginReady: MutableState<Boolean>,
  loginError: MutableState<String?>,
) {
  // Keyed on repository so the menu gets the same callback across recompositions, and a new one
  // only when the repository changes.
  val check = remember(repository) { repository::check }
  // Keyed on application for the same reason as the check callback above.
  val exit = remember(application) { application::exitApplication }
  Item(UiTexts.CHECK_SHORT.resolve(language), onClick = check)
  // Only the exact code "ru" gets Russian; any other language falls back to English.
  Item(if (language == "ru") "Открыть NetMode" else "Open NetMode", onClick = openWindow)
  Separator()
  CheckboxItem(
    UiTexts.PRO_MODE.resolve(language),
    checked = readStatus(status).settings.proMode,
    onCheckedChange = remember(repository) { { checked: Boolean -> changeLoginChecked(repository, checked) } },
  )
  CheckboxItem(
    if (language == "ru") "Запускать при входе" else "Launch at login",
    checked = readLoginEnabled(loginEnabled),
    enabled = launchAtLogin.available && readLoginReady(loginReady),
    onCheckedChange = changeLogin,
  )
  // Shown only while an error is set; a disabled item with a no-op click just displays the text.
  readLoginError(loginError)?.let { Item(it, enabled = false, onClick = {}) }
  Separator()
  Item(if (language == "ru") "Выход" else "Exit", onClick = exit)
}

@Composable
private fun windowContent(
  repository: DesktopStatusRepository,
  language: String,
  launchAtLogin: LaunchAtLogin,
  changeLogin: (Boolean) -> Unit,
  openRequest: MutableState<Int>,
  status: State<DesktopStatus>,
  loginEnabled: MutableState<Boolean>,
  loginReady: MutableState<Boolean>,
  loginError: MutableState<String?>,
  windowScope: FrameWindowScope,
) {
  // Set on every recomposition; the window cannot be shrunk below 720 by 520.
  windowScope.window.minimumSize = Dimension(720, 520)
  // Reading the counter during composition subscribes this window to it. The effect below restarts
  // only when the value differs from the last one, so a repeated equal value does not refocus.
  val requested = readOpenRequest(openRequest)
  // Each new open request brings the window to the front.
  LaunchedEffect(requested) { windowScope.window.toFront() }
  MainWindow(
    repository = repository,
    status = readStatus(status),
    language = language,
    launchAtLoginEnabled = readLoginEnabled(loginEnabled),
    launchAtLoginAvailable = launchAtLogin.available && readLoginReady(loginReady),
    launchAtLoginError = readLoginError(loginError),
    onLaunchAtLoginChanged = changeLogin,
    frameWindowScope = windowScope.window,
  )
}
