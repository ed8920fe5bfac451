package name.dortalio.netmode.desktop

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.Frame
import name.dortalio.netmode.ui.components.Tab
import name.dortalio.netmode.ui.mode.CategoryRows
import name.dortalio.netmode.ui.mode.StatusInput
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.NetModeTheme

fun main() {
    // One running copy only: acquire() returns null when another copy already holds the instance.
    // The instance is released on exit via the `use` block below.
    SingleInstance.acquire()?.use { instance ->
        // Load the tray icon images before the application starts.
        configureTrayImages()
        netModeApplication(instance)
    }
}

private fun netModeApplication(instance: SingleInstance) {
    application {
        var window by remember { mutableStateOf<ComposeWindow?>(null) }
        // A second launch while running lands here: bring the (possibly hidden) window back,
        // give it keyboard focus, and surface it.
        LaunchedEffect(Unit) {
            instance.activations.collect {
                // Null before the window content first composes and after it closes. An activation
                // then does nothing.
                window?.apply {
                    isVisible = true
                    // Frame.NORMAL also restores a minimized window.
                    extendedState = Frame.NORMAL
                    toFront()
                    requestFocus()
                }
            }
        }
        var open by remember { mutableStateOf(true) }
        if (open) {
            val graph = remember { DesktopStatusRepository() }
            // Closed when `open` turns false and this branch leaves composition. A later reopen
            // would build a fresh repository.
            DisposableEffect(graph) { onDispose { graph.close() } }
            val status by graph.status.collectAsState()
            // onExit clears `open` before exitApplication(), so the window, tray and repository
            // leave composition and their disposers run.
            val tray = remember { TrayController(graph, onExit = { open = false; exitApplication() }) }
            // Keyed on the theme flag, so the tray is updated only when the toggle changes.
            LaunchedEffect(status.settings.lightTheme) {
                tray.setDarkMode(!status.settings.lightTheme)
            }
            DisposableEffect(Unit) { onDispose { tray.close() } }
            Window(
                onCloseRequest = { open = false },
                state = rememberWindowState(width = 400.dp, height = 660.dp),
                title = "NetMode",
            ) {
                // Publishes the live window to the activation collector. It is cleared on dispose,
                // so a later activation is ignored instead of touching a closed window.
                DisposableEffect(Unit) {
                    window = this@Window.window
                    onDispose { window = null }
                }
                // Reruns whenever the tracked window changes, including once from null to the real
                // window.
                LaunchedEffect(window) { window?.configureAsTrayPopover() }
                DisposableEffect(window) {
                    // attach() returns the detach callback, which runs when the window changes or
                    // leaves composition. With no window, nothing is attached and disposal does
                    // nothing.
                    val detach = window?.let { tray.attach(it) } ?: return@DisposableEffect onDispose {}
                    onDispose(detach)
                }
                // Theme follows the custom toggle.
                NetModeTheme(dark = !status.settings.lightTheme) {
                MainWindow(
                    repository = graph,
                    status = status,
                    language = graph.language.collectAsState().value,
                    loginEnabled = graph.loginEnabled.collectAsState().value,
                    canChangeLogin = graph.canChangeLogin,
                    loginError = graph.loginError.collectAsState().value,
                    changeLogin = graph::changeLogin,
                    owner = window,
                )
                }
            }
        }
    }
}

@Composable
fun MainWindow(
    repository: DesktopStatusRepository,
    status: DesktopStatus,
    language: String,
    loginEnabled: Boolean,
    canChangeLogin: Boolean,
    loginError: String?,
    changeLogin: (Boolean) -> Unit,
    initialTab: Tab? = Tab.HOME,
    owner: Frame? = null,
) {
    val colors = if (status.settings.lightTheme) NetModeColors.light else NetModeColors.dark
    val profile = repository.profile
    // The summary input mirrors the current status.
    val input =
        StatusInput(
            mode = status.mode,
            verdict = status.verdict,
            checking = status.checking,
            lastCheckAt = status.verdict?.checkedAt ?: 0L,
            categoryMatrix = status.categories,
            personalSites = CategoryRows.personalProbes(status.settings.personalSites),
        )
    // remember keeps only the first initialTab. Later changes to the parameter do not switch the
    // tab.
    var tab by remember { mutableStateOf(initialTab) }
    var panel by remember { mutableStateOf<Tab?>(null) }
    var snapshotAt by remember { mutableStateOf<DesktopShareSnapshot?>(null) }
    // Share dialog request: set by a share action and cleared when the dialog is dismissed.
    var shareRequest by remember {
        mutableStateOf<Pair<DesktopShareSnapshot, ShareKind>?>(null)
    }
    // Keyed on status, profile and language, so a share captures the values current at click time.
    val openShare =
        remember(status, profile, language) {
            { kind: ShareKind ->
                shareRequest = status.shareSnapshot(profile, DesktopStrings.isRussian(language)) to kind
            }
        }
    val selectTab = remember {
        { next: Tab ->
            tab = next
            // Switching tabs closes any open sub-screen.
            panel = null
            snapshotAt = null
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        MainWindow(
            language = language,
            colors = colors,
            status = status,
            loginError = loginError,
            openShare = openShare,
            repository = repository,
            selectTab = selectTab,
            tab = tab,
            input = input,
            profile = profile,
            loginEnabled = loginEnabled,
            canChangeLogin = canChangeLogin,
            changeLogin = changeLogin,
            panel = panel,
            snapshotAt = snapshotAt,
            setPanel = { p, snapshot ->
                panel = p
                snapshotAt = snapshot
            },
            frameWidth = maxWidth,
            frameHeight = maxHeight,
        )
    }
    // The dialog stays shown until onDismiss clears the request.
    shareRequest?.let { (snapshot, kind) ->
        DesktopShareDialog(
            snapshot = snapshot,
            kind = kind,
            owner = owner,
            onDismiss = { shareRequest = null },
        )
    }
}
