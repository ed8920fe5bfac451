package name.dortalio.netmode.desktop

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.mode.StatusLines

fun netModeApplication(instance: SingleInstance) = application {
    val repository = remember { DesktopStatusRepository(DesktopStatusRepository.loadProfile()) }
    val status by repository.state.collectAsState()
    var visible by remember { mutableStateOf(true) }
    var cardVisible by remember { mutableStateOf(false) }
    // A counter rather than a flag, so every open request passes a new value to the window
    // content, even when the window is already visible.
    var openRequest by remember { mutableStateOf(0) }
    val openWindow: () -> Unit = {
        cardVisible = false
        visible = true
        openRequest += 1
    }

    // Another launch of the app asks this instance to bring its window up.
    LaunchedEffect(instance) {
        instance.requests.collect { openWindow() }
    }

    // Only Russian and English are offered. Any other locale falls back to English.
    val language = remember { if (Locale.getDefault().language == "ru") "ru" else "en" }
    val title = ModeVisuals.title(status.mode, repository.profile, status.settings.proMode, language)

    // Fit the window into the usable screen area, leaving room below the title bar.
    val initialSize = remember {
        val config = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(config)
        // Screen pixels are used as dp. With a 1920×1080 screen and a 40 px bottom inset, the
        // width is min(1920, 1050) = 1050 and the height is min(1080 − 40 − 48, 760) = 760.
        DpSize(
            (config.bounds.width - insets.left - insets.right).coerceAtMost(1050).dp,
            (config.bounds.height - insets.top - insets.bottom - 48).coerceAtMost(760).dp,
        )
    }
    val windowState = rememberWindowState(size = initialSize)
    val appIcon = remember {
        // Throws at startup if the icon is missing from the resources.
        val resource = requireNotNull(object {}.javaClass.getResource("/icons/netmode.png"))
        BitmapPainter(ImageIO.read(resource).toComposeImageBitmap())
    }

    val awtTraySupported = isTraySupported
    var linuxTray by remember { mutableStateOf<LinuxTray?>(null) }
    var nativeTrayAvailable by remember { mutableStateOf(false) }
    val traySupported = nativeTrayAvailable || awtTraySupported
    val trayState = rememberTrayState()

    val launchAtLogin = remember { LaunchAtLogin.current() }
    val scope = rememberCoroutineScope()
    var loginEnabled by remember { mutableStateOf(false) }
    var loginReady by remember { mutableStateOf(false) }
    var loginError by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(launchAtLogin) {
        runCatching { launchAtLogin.isEnabled() }
            .onSuccess {
                loginEnabled = it
                loginError = null
            }
            .onFailure { loginError = it.message }
        // Set even after a failure, so the toggle is not left disabled for good.
        loginReady = true
    }

    // Calls are ignored while a read or write is in flight. Clearing loginReady also disables the
    // menu entries until it finishes. loginEnabled changes only when the write succeeds.
    val changeLogin: (Boolean) -> Unit = { enabled ->
        if (loginReady) {
            loginReady = false
            scope.launch {
                runCatching { launchAtLogin.setEnabled(enabled) }
                    .onSuccess {
                        loginEnabled = enabled
                        loginError = null
                    }
                    .onFailure { loginError = it.message }
                loginReady = true
            }
        }
    }

    // The time of the last check is appended only when a verdict exists.
    val tooltip = "NetMode: " + title + (status.verdict?.checkedAt?.let { " \u00b7 " + StatusLines.localClock(it) } ?: "")
    val linuxState = LinuxTrayState(
        status.mode,
        tooltip,
        status.settings.proMode,
        loginEnabled,
        launchAtLogin.available && loginReady,
        language,
    )
    val latestLinuxState by rememberUpdatedState(linuxState)
    // LinuxTray.start runs only once per repository, so the tray reads state and actions through
    // these updated holders instead of the values captured at its start.
    val linuxAction by rememberUpdatedState<(LinuxTrayAction) -> Unit> { action ->
        when (action) {
            LinuxTrayAction.Open -> openWindow()
            LinuxTrayAction.ToggleCard -> cardVisible = !cardVisible
            is LinuxTrayAction.SelectMode -> repository.selectMode(action.mode)
            LinuxTrayAction.ToggleProMode -> repository.toggleProMode()
            LinuxTrayAction.ToggleLogin -> changeLogin(!loginEnabled)
            LinuxTrayAction.Exit -> exitApplication()
        }
    }

    // The native Linux tray, when it starts, takes over from the AWT tray.
    LaunchedEffect(repository) {
        // A null result leaves nativeTrayAvailable false, so the AWT tray below stays in use.
        val tray = LinuxTray.start(latestLinuxState, onOpen = openWindow, onAction = { linuxAction(it) })
            ?: return@LaunchedEffect
        linuxTray = tray
        nativeTrayAvailable = true
        try {
            awaitCancellation()
        } finally {
            tray.close()
            linuxTray = null
            nativeTrayAvailable = false
        }
    }

    // Runs again when the tray first appears and whenever the mode, tooltip, pro flag or login
    // flags change.
    LaunchedEffect(linuxTray, linuxState) {
        linuxTray?.update(linuxState)
    }

    var previousMode by remember { mutableStateOf(status.mode) }

    LaunchedEffect(repository) {
        repository.run()
    }

    // Tell the user when the network mode changes.
    LaunchedEffect(status.mode) {
        val mode = status.mode
        // On the first run the mode equals previousMode, so no notification is shown at startup.
        if (mode == previousMode) return@LaunchedEffect
        previousMode = mode
        // previousMode is updated even without a tray, so a tray that appears later does not
        // announce an old change.
        if (!traySupported) return@LaunchedEffect
        val tray = linuxTray
        if (nativeTrayAvailable && tray != null) {
            tray.notify("NetMode", title)
        } else {
            trayState.sendNotification(Notification("NetMode", title))
        }
    }

    DisposableEffect(repository) {
        onDispose { repository.close() }
    }

    if (awtTraySupported && !nativeTrayAvailable) {
        if (TrayPlatform.current() == TrayPlatform.WINDOWS) {
            WindowsTray(
                rememberStatusTrayPainter(status.mode, repository.profile, status.settings.proMode, !status.settings.lightTheme),
                trayState,
                linuxState,
                status.settings.lightTheme,
                loginError,
                linuxAction,
            )
        } else {
            Tray(
                rememberStatusTrayPainter(status.mode, repository.profile, status.settings.proMode, !status.settings.lightTheme),
                trayState,
                tooltip,
                { cardVisible = !cardVisible },
            ) {
                Item(DesktopI18n.tr("menu.open", language), onClick = openWindow)
                Separator()
                CheckboxItem(
                    DesktopI18n.tr("mode.PRO", language),
                    checked = status.settings.proMode,
                    onCheckedChange = { repository.toggleProMode() },
                )
                CheckboxItem(
                    DesktopI18n.tr("menu.startAtLogin", language),
                    checked = loginEnabled,
                    enabled = launchAtLogin.available && loginReady,
                    onCheckedChange = changeLogin,
                )
                loginError?.let { Item(it, enabled = false, onClick = {}) }
                Separator()
                Item(DesktopI18n.tr("menu.exit", language), onClick = { exitApplication() })
            }
        }
    }

    if (cardVisible) {
        TrayCardWindow(repository, status, language, { cardVisible = false }, openWindow)
    }

    if (visible) {
        Window(
            onCloseRequest = { if (traySupported) visible = false else exitApplication() },
            state = windowState,
            title = "NetMode \u2014 $title",
            icon = appIcon,
        ) {
            NetModeWindowContent(
                repository,
                status,
                language,
                openRequest,
                loginEnabled,
                launchAtLogin.available && loginReady,
                loginError,
                changeLogin,
            )
        }
    }
}
