/*
 * Starts the desktop app and connects one status repository to every surface: a resizable main
 * window, a tray icon and a small tray card window. netModeApplication collects the repository's
 * state flow once and passes it down as plain values, while helpers that must see later updates
 * receive the State or MutableState holders themselves. A native Linux tray is used when
 * LinuxTrayLifecycle reports one; otherwise a Windows-specific tray or the Compose AWT tray is
 * used. Inside the window, MainWindow keeps the selected tab, an open detail panel key and an open
 * snapshot time, and DesktopTabContent draws whichever of them applies. Settings changes go
 * through repository.updateSettings, each with a copy of the current settings.
 */
package name.dortalio.netmode.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.dortalio.netmode.core.classify.CategoryStatus
import name.dortalio.netmode.core.classify.EventStats
import name.dortalio.netmode.core.model.EventType
import name.dortalio.netmode.core.model.NetEvent
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.ProbeSet
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.ui.components.AppScaffold
import name.dortalio.netmode.ui.components.BottomBlock
import name.dortalio.netmode.ui.components.CategoryRow
import name.dortalio.netmode.ui.components.CheckButton
import name.dortalio.netmode.ui.components.FailureChip
import name.dortalio.netmode.ui.components.NavRail
import name.dortalio.netmode.ui.components.Tab
import name.dortalio.netmode.ui.components.WindowClass
import name.dortalio.netmode.ui.mode.CategoryRows
import name.dortalio.netmode.ui.mode.DiagnosticsStates
import name.dortalio.netmode.ui.mode.HomeStates
import name.dortalio.netmode.ui.mode.JournalStates
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.mode.StatsStates
import name.dortalio.netmode.ui.mode.StatusInput
import name.dortalio.netmode.ui.mode.StatusLines
import name.dortalio.netmode.ui.mode.UiTexts
import name.dortalio.netmode.ui.screens.CheckSnapshot
import name.dortalio.netmode.ui.screens.DiagnosticsPro
import name.dortalio.netmode.ui.screens.DiagnosticsSimple
import name.dortalio.netmode.ui.screens.HomePro
import name.dortalio.netmode.ui.screens.HomeSimple
import name.dortalio.netmode.ui.screens.JournalPro
import name.dortalio.netmode.ui.screens.JournalProRow
import name.dortalio.netmode.ui.screens.JournalRow
import name.dortalio.netmode.ui.screens.JournalSimple
import name.dortalio.netmode.ui.screens.SettingsItem
import name.dortalio.netmode.ui.screens.SettingsPro
import name.dortalio.netmode.ui.screens.SettingsSimple
import name.dortalio.netmode.ui.screens.StatsPro
import name.dortalio.netmode.ui.screens.StatsSimple
import name.dortalio.netmode.ui.theme.NetModeColors

/**
 * The application call blocks until the app exits, so the use block closes the instance only after
 * the last window is gone. A second launch returns from main without showing anything.
 */
fun main() {
    // One running copy only: acquire() returns null when another copy already holds the instance.
    // The instance is released on exit via the `use` block below.
    SingleInstance.acquire()?.use { instance ->
        // Load the tray icon images before the application starts.
        configureTrayImages()
        netModeApplication(instance)
    }
}

/**
 * Builds the whole app composition. Everything remembered here lives until exitApplication, so the
 * repository, the window state and the login holders survive while the main window is hidden.
 */
fun netModeApplication(instance: SingleInstance) = application {
    // Remembered without a key, so the profile is loaded and the repository built once. The
    // effects below that are keyed on repository therefore also start once.
    val repository = remember { DesktopStatusRepository(DesktopStatusRepository.loadProfile()) }
    // Kept as a State holder as well as delegated: TrayAlertOnModeChange and trayMenu get
    // statusState, so they read the newest status when they run, not the value of this
    // recomposition.
    val statusState = repository.state.collectAsState()
    val status by statusState
    // The main window starts shown. With a tray present, closing hides it instead of ending the
    // app.
    var visible by remember { mutableStateOf(true) }
    // Flag for the tray card window: tray clicks toggle it and openWindow clears it.
    var cardVisible by remember { mutableStateOf(false) }
    // A counter, not a flag: each openWindow call raises it, and NetModeWindowContent keys its
    // bring-to-front effect on the value.
    var openRequest by remember { mutableStateOf(0) }
    // Hides the card, shows the window and bumps the counter, for example from 2 to 3. The changed
    // effect key refocuses a window that is already visible.
    val openWindow: () -> Unit = {
        cardVisible = false
        visible = true
        openRequest += 1
    }

    // Another launch of the app asks this instance to bring its window up.
    LaunchedEffect(instance) {
        // Suspends for as long as this effect lives, and calls openWindow for each activation sent
        // by a second launch.
        collectActivations(instance, openWindow)
    }

    // Any locale language other than "ru", such as "de", falls back to "en". The language is read
    // once at startup, so a later locale change needs a restart.
    val language = remember { if (Locale.getDefault().language == "ru") "ru" else "en" }
    // Recomputed on every recomposition, so the window title, the tooltip and the mode-change
    // alert follow the current mode and pro flag.
    val title = ModeVisuals.title(status.mode, repository.profile, status.settings.proMode, language)

    // Fit the window into the usable screen area, leaving room below the title bar.
    val initialSize = remember {
        // Uses the default screen only. The insets are the taskbar or panel areas that the toolkit
        // reports.
        val config = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(config)
        // Each side is capped. On a 1920×1080 screen with a 40 px bottom bar, the width is
        // min(1920, 1050) = 1050 and the height is min(1080 − 40 − 48, 760) = 760. On 1366×768 the
        // height becomes 768 − 40 − 48 = 680.
        DpSize(
            (config.bounds.width - insets.left - insets.right).coerceAtMost(1050).dp,
            (config.bounds.height - insets.top - insets.bottom - 48).coerceAtMost(760).dp,
        )
    }
    // Remembered at application level, so size and position survive hiding and reopening the
    // window. initialSize only applies when this state is first created.
    val windowState = rememberWindowState(size = initialSize)
    val appIcon = remember {
        // requireNotNull throws at startup if the icon is missing from the classpath. The
        // anonymous object only supplies a class whose loader resolves the absolute resource path.
        val resource = requireNotNull(object {}.javaClass.getResource("/icons/netmode.png"))
        BitmapPainter(ImageIO.read(resource).toComposeImageBitmap())
    }

    // AWT tray support, read again on every recomposition.
    val awtTraySupported = isTraySupported
    // Set by LinuxTrayLifecycle when a native tray connects. While it is null, the tray update
    // effect below sends nothing.
    val linuxTrayState = remember { mutableStateOf<LinuxTray?>(null) }
    val linuxTray by linuxTrayState
    // LinuxTrayLifecycle sets this to true while a host shows the native tray. It decides between
    // the native tray and the AWT tray.
    val nativeTrayState = remember { mutableStateOf(false) }
    val nativeTrayAvailable by nativeTrayState
    // When either tray is available, closing the main window only hides it.
    val traySupported = nativeTrayAvailable || awtTraySupported
    // Shared by the AWT tray, the Windows tray and the mode-change alert, which sends its
    // notifications through it.
    val trayState = rememberTrayState()

    // Resolved once for the app's lifetime. Its available flag gates every login toggle.
    val launchAtLogin = remember { LaunchAtLogin.current() }
    val scope = rememberCoroutineScope()
    // These three login holders are handed over as holders to updateLaunchAtLogin and trayMenu, so
    // writes made later reach what the UI reads.
    val loginEnabledState = remember { mutableStateOf(false) }
    var loginEnabled by loginEnabledState
    // Stays false until the first isEnabled read finishes, and again while a change runs, so no
    // toggle starts in between.
    val loginReadyState = remember { mutableStateOf(false) }
    var loginReady by loginReadyState
    val loginErrorState = remember { mutableStateOf<String?>(null) }
    var loginError by loginErrorState

    LaunchedEffect(launchAtLogin) {
        // withContext moves the blocking platform query to the IO dispatcher, and the result comes
        // back in this effect's context.
        runCatching { withContext(Dispatchers.IO) { launchAtLogin.isEnabled() } }
            .onSuccess {
                loginEnabled = it
                loginError = null
            }
            .onFailure { loginError = it.message }
        // On failure, loginEnabled keeps its false start value and the error message is shown.
        // Ready is set either way, so the toggle still becomes usable.
        loginReady = true
    }

    // Ignores requests while loginReady is false. Clearing the flag before the launch means a
    // quick double click starts only one update.
    val changeLogin: (Boolean) -> Unit = { enabled ->
        if (loginReady) {
            loginReady = false
            // The holders themselves, not their values, go to updateLaunchAtLogin, so its results
            // land in the same states the UI reads.
            scope.launch { updateLaunchAtLogin(launchAtLogin, enabled, loginEnabledState, loginErrorState, loginReadyState) }
        }
    }

    // With a verdict that has checkedAt, the tooltip is "NetMode: " plus the title, a separator
    // and StatusLines.localClock(checkedAt). Without one, it ends at the title.
    val tooltip = "NetMode: " + title + (status.verdict?.checkedAt?.let { " \u00b7 " + StatusLines.localClock(it) } ?: "")
    // Rebuilt on every recomposition. canChangeLogin is true only while the feature is available
    // and no read or change is running. The Windows tray receives the same value.
    val linuxState = LinuxTrayState(
        status.mode,
        tooltip,
        status.settings.proMode,
        loginEnabled,
        launchAtLogin.available && loginReady,
        language,
    )
    val latestLinuxState = rememberUpdatedState(linuxState)
    // LinuxTray.connect runs only once per repository, so the tray reads state and actions through
    // these updated holders instead of the values captured at its start.
    val linuxActionState = rememberUpdatedState<(LinuxTrayAction) -> Unit> { action ->
        when (action) {
            // OPEN shows and focuses the window. ACTIVATE, the tray's primary click, toggles the
            // card instead.
            LinuxTrayAction.OPEN -> openWindow()
            LinuxTrayAction.ACTIVATE -> cardVisible = !cardVisible
            LinuxTrayAction.CHECK -> repository.refresh()
            // PRO flips the stored pro flag read inside the update, not the flag from this
            // recomposition's status.
            LinuxTrayAction.PRO -> repository.updateSettings { it.copy(proMode = !it.proMode) }
            // LOGIN asks for the opposite of loginEnabled as read when the action arrives.
            // changeLogin drops the request while a change is busy.
            LinuxTrayAction.LOGIN -> changeLogin(!loginEnabled)
            LinuxTrayAction.EXIT -> exitApplication()
        }
    }
    // The Windows tray receives this delegated value, so its action handler is replaced on each
    // recomposition.
    val linuxAction by linuxActionState

    // The native Linux tray, when it starts, takes over from the AWT tray. A null tray leaves
    // nativeTrayAvailable false, so the AWT tray below stays in use; the tray reports whether a
    // host shows it, and the AWT tray stands in while none does.
    LaunchedEffect(repository) {
        // Keyed on the remembered repository, so it starts once. It receives holders rather than
        // values for everything that changes later.
        LinuxTrayLifecycle(latestLinuxState, openWindow, nativeTrayState, linuxActionState, linuxTrayState).run()
    }

    // Restarts whenever the tray instance or the state it shows changes, and pushes the new state
    // to the tray. While linuxTray is null, nothing is sent.
    LaunchedEffect(linuxTray, linuxState) {
        linuxTray?.update(linuxState)
    }

    // Starts at the loaded mode, so no notification is shown at startup.
    val previousMode = remember { mutableStateOf<NetworkMode?>(status.mode) }

    LaunchedEffect(repository) {
        // Starts the repository's work once. The DisposableEffect below pairs it with close.
        repository.start()
    }

    // Tell the user when the network mode changes.
    LaunchedEffect(status.mode) {
        // A new mode cancels the previous alert run and starts another. The holders let it compare
        // against previousMode and read the latest status and tray choice.
        TrayAlertOnModeChange(traySupported, trayState, title, previousMode, statusState, nativeTrayState, linuxTrayState).run()
    }

    DisposableEffect(repository) {
        // Runs when the application composition ends, which happens after exitApplication.
        onDispose { repository.close() }
    }

    // Once nativeTrayAvailable turns true, this block leaves composition and the AWT or Windows
    // tray icon is removed. The icon comes back if the flag goes false again.
    if (awtTraySupported && !nativeTrayAvailable) {
        if (TrayPlatform.current() == TrayPlatform.WINDOWS) {
            // On Windows the tray also gets the theme, the login error and the shared action
            // handler. The icon painter uses its dark variant whenever lightTheme is off.
            WindowsTray(
                rememberStatusTrayPainter(status.mode, repository.profile, status.settings.proMode, !status.settings.lightTheme),
                trayState,
                linuxState,
                status.settings.lightTheme,
                loginError,
                linuxAction,
            )
        } else {
            // On other platforms the Compose tray is used: its primary action toggles the card,
            // and trayMenu builds the menu.
            Tray(
                rememberStatusTrayPainter(status.mode, repository.profile, status.settings.proMode, !status.settings.lightTheme),
                trayState,
                tooltip,
                { cardVisible = !cardVisible },
            ) {
                // this@application is the ApplicationScope on which the Exit item calls
                // exitApplication.
                trayMenu(
                    language, repository, openWindow, launchAtLogin, changeLogin, this@application,
                    statusState, loginEnabledState, loginReadyState, loginErrorState,
                )
            }
        }
    }

    if (cardVisible) {
        // The card gets a dismiss callback and openWindow, so it can also bring up the main
        // window.
        TrayCardWindow(repository, status, language, { cardVisible = false }, openWindow)
    }

    // The window is composed only while visible. Hiding it removes the composable, and reopening
    // builds it again from the remembered window state.
    if (visible) {
        Window(
            onCloseRequest = { if (traySupported) visible = false else exitApplication() },
            state = windowState,
            title = "NetMode \u2014 $title",
            icon = appIcon,
        ) {
            // this is the FrameWindowScope. It is used to set the AWT window's minimum size, to
            // bring the window to the front and as the share dialog's owner.
            NetModeWindowContent(
                repository,
                status,
                language,
                openRequest,
                loginEnabled,
                launchAtLogin.available && loginReady,
                loginError,
                changeLogin,
                this,
            )
        }
    }
}

/**
 * Holds the navigation state for one main window: the tab, a detail panel key such as "tech" or
 * "category:<id>", the time of an open check snapshot and a pending share request. initialTab is
 * used only on first composition, because the state is remembered without a key.
 */
@Composable
fun MainWindow(
    repository: DesktopStatusRepository,
    status: DesktopStatus,
    language: String,
    loginEnabled: Boolean,
    canChangeLogin: Boolean,
    loginError: String?,
    changeLogin: (Boolean) -> Unit,
    initialTab: Tab = Tab.HOME,
    owner: Frame? = null,
) {
    val tab = remember { mutableStateOf(initialTab) }
    // Keys that DetailPanel handles are category:<id>, probes, region, tech, about, clear, sites
    // and interval. Any other key shows only the back action.
    val panel = remember { mutableStateOf<String?>(null) }
    // Timestamp of a stored check, which DesktopTabContent looks up in status.checks.
    val snapshotAt = remember { mutableStateOf<Long?>(null) }
    // A null value means no share dialog is open; a null kind lets the dialog ask for one.
    var shareRequest by remember { mutableStateOf<Pair<DesktopShareSnapshot, ShareKind?>?>(null) }
    // Chooses the palette on every recomposition, so a theme toggle applies at once.
    val colors = rememberNetModeColors(status.settings)
    // Rebuilt from the current status each time and shared by the home and diagnostics screens.
    val input = status.statusInput()
    val profile = repository.profile
    // The snapshot is built at click time from the status this lambda captured. It stays in
    // shareRequest until the dialog closes.
    val openShare: (ShareKind?) -> Unit = { kind ->
        shareRequest = DesktopShareSnapshot(status, profile, language) to kind
    }
    // Switching tabs drops the open panel and snapshot.
    val selectTab: (Tab) -> Unit = { next ->
        tab.value = next
        panel.value = null
        snapshotAt.value = null
    }
    BoxWithConstraints {
        // Derived from the width alone, then passed to AppScaffold and used for HomeSimple's wide
        // flag.
        val windowClass = WindowClass.of(maxWidth)
        // Tab labels in the chosen language, shared by the rail and the bottom block.
        val labels = UiTexts.tabLabels(language)
        AppScaffold(
            windowClass,
            colors,
            topBar = {
                DesktopTopBar(status, loginError, colors, language, openShare, repository)
            },
            rail = {
                DesktopNavigationRail(labels, language, status, colors, selectTab, repository, tab)
            },
            bottomBlock = {
                DesktopCompactNavigation(labels, language, colors, selectTab, tab, status, repository)
            },
            primary = {
                DesktopTabContent(
                    language = language,
                    colors = colors,
                    status = status,
                    repository = repository,
                    input = input,
                    profile = profile,
                    openShare = openShare,
                    windowClass = windowClass,
                    loginEnabled = loginEnabled,
                    canChangeLogin = canChangeLogin,
                    changeLogin = changeLogin,
                    snapshotAt = snapshotAt,
                    panel = panel,
                    tab = tab,
                )
            },
            // The simplified home shows the diagnostics beside it while no panel or snapshot is
            // open, in the second pane of a wide window.
            secondary = if (tab.value == Tab.HOME && !status.settings.proMode && panel.value == null && snapshotAt.value == null) {
                {
                    Box(Modifier.fillMaxSize().padding(vertical = 18.dp)) {
                        // The tech and sites buttons here set the panel key. That replaces the
                        // home screen in the primary pane, and the same condition then removes
                        // this secondary pane.
                        DesktopDiagnostics(
                            repository,
                            status,
                            input,
                            language,
                            colors,
                            onTech = { panel.value = "tech" },
                            onSites = { panel.value = "sites" },
                        )
                    }
                }
            } else {
                null
            },
        )
    }
    // The dialog is composed while a request exists, and its dismiss callback clears the request,
    // which removes the dialog. owner is the AWT frame from NetModeWindowContent, or null by
    // default.
    shareRequest?.let { (snapshot, kind) ->
        DesktopShareDialog(owner, snapshot, kind, language, colors) { shareRequest = null }
    }
}

/**
 * Light palette when lightTheme is set, dark otherwise. Nothing is cached.
 */
fun rememberNetModeColors(settings: DesktopSettings): NetModeColors =
    if (settings.lightTheme) NetModeColors.Light else NetModeColors.Dark

// The summary input mirrors the current status.
fun DesktopStatus.statusInput(): StatusInput = StatusInput(
    mode = mode,
    verdict = verdict,
    checking = checking,
    lastCheckedAt = verdict?.checkedAt ?: 0L,
    categories = categories,
    personalProbes = CategoryRows.personalProbes(settings.personalSites),
)

// Shows the pro diagnostics screen, or the simple panel with buttons for tech checks and personal sites.
@Composable
private fun DesktopDiagnostics(
    repository: DesktopStatusRepository,
    status: DesktopStatus,
    input: StatusInput,
    language: String,
    colors: NetModeColors,
    onTech: () -> Unit,
    onSites: () -> Unit,
) {
    val profile = repository.profile
    val speed = status.speed
    // The expansion set and failure filter remembered in this branch belong to it, so turning pro
    // mode off and on again starts them empty.
    if (status.settings.proMode) {
        var expanded by remember { mutableStateOf(setOf<Int>()) }
        var filter by remember { mutableStateOf<String?>(null) }
        // base fills the state from the input and the speed results. The copy then replaces the
        // speed button text while measuring and sets two actions. Their order matters, because
        // onOpenSection maps index 0 to tech and any other index to sites.
        val base = DiagnosticsStates.pro(input, profile, language, colors.dark, DiagnosticsStates.speedResults(speed, language), DiagnosticsStates.speedDetails(speed, language))
        // onToggle adds or removes a row index: {1, 3} toggled at 3 gives {1}, and toggled at 2
        // gives {1, 2, 3}. Choosing the selected failure chip again clears the filter. Speed
        // requests are ignored while a measurement runs.
        DiagnosticsPro(
            state = base.copy(
                speedButton = if (status.speedRunning) UiTexts.MEASURING.resolve(language) else base.speedButton,
                actions = listOf(
                    if (language == "ru") "Тех. проверки" else "Tech checks",
                    sitesTitle(language),
                ),
            ),
            colors = colors,
            modifier = Modifier.fillMaxSize(),
            expanded = expanded,
            selectedFailure = filter,
            onToggle = { index -> expanded = if (index in expanded) expanded - index else expanded + index },
            onSelectFailure = { chip -> filter = if (filter == chip.title) null else chip.title },
            onMeasureSpeed = { if (status.speedRunning) Unit else repository.measureSpeed() },
            onOpenSection = { section -> if (section == 0) onTech() else onSites() },
            speedMeasuring = status.speedRunning,
            embedded = true,
        )
    } else {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The connection line falls back from the network line to the transport id, and then
            // to a dash when there is no verdict. The speed button shows the planned download size
            // from the profile's effective speed plan.
            DiagnosticsSimple(
                whyTitle = DiagnosticsStates.whyTitle(status.mode, profile, language),
                reasons = DiagnosticsStates.reasons(status.categories, language),
                connectionTitle = UiTexts.CONNECTION.resolve(language),
                connection = StatusLines.network(status.verdict, language, withRadio = false) ?: status.verdict?.transport?.id ?: "—",
                speedTitle = UiTexts.SPEED.resolve(language),
                speedResult = DiagnosticsStates.simpleSpeed(speed)?.let { DiagnosticsStates.speedLine(it, language) },
                speedButton = if (status.speedRunning) UiTexts.MEASURING.resolve(language) else "${UiTexts.MEASURE.resolve(language)} · ~${profile.getEffectiveSpeedPlan().plannedMegabytes} MB",
                colors = colors,
                onMeasure = { if (status.speedRunning) Unit else repository.measureSpeed() },
                measuring = status.speedRunning,
            )
            // weight(1f) on both boxes gives the two buttons equal halves of the row.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    Action(if (language == "ru") "Тех. проверки" else "Tech checks", colors.surface2, colors.text, true, onTech)
                }
                Box(Modifier.weight(1f)) {
                    Action(sitesTitle(language), colors.surface2, colors.text, true, onSites)
                }
            }
        }
    }
}

// Settings page: a flat list of basic items, or grouped sections when pro mode is on.
@Composable
private fun SettingsPage(
    repository: DesktopStatusRepository,
    status: DesktopStatus,
    language: String,
    colors: NetModeColors,
    onPanel: (String) -> Unit,
    onExport: () -> Unit,
    loginEnabled: Boolean,
    canChangeLogin: Boolean,
    changeLogin: (Boolean) -> Unit,
) {
    val settings = status.settings

    // Shared by both layouts, in this order: theme, alerts, region, pro mode, the optional login
    // toggle and about.
    val basics = buildList {
        add(SettingsItem.Toggle(UiTexts.LIGHT_THEME.resolve(language), null, settings.lightTheme) { setLightTheme(repository, it) })
        add(SettingsItem.Toggle(UiTexts.ALERT_CHANGE.resolve(language), null, settings.alertOnModeChange) { setAlertOnModeChange(repository, it) })
        add(SettingsItem.Link(UiTexts.REGION.resolve(language), repository.profile.displayTitle(language)) { onPanel("region") })
        add(SettingsItem.Toggle(UiTexts.PRO_MODE.resolve(language), UiTexts.PRO_MODE_SUB.resolve(language), settings.proMode) { setProMode(repository, it) })
        // Shown only while canChangeLogin is true. That is false during the first read and while a
        // change runs, so the toggle leaves the list for that time.
        if (canChangeLogin) {
            add(
                SettingsItem.Toggle(
                    if (language == "ru") {
                        "\u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0442\u044c \u043f\u0440\u0438 \u0432\u0445\u043e\u0434\u0435"
                    } else {
                        "Launch at login"
                    },
                    null,
                    loginEnabled,
                ) { changeLogin(it) },
            )
        }
        add(SettingsItem.Link(UiTexts.ABOUT.resolve(language), null) { onPanel("about") })
    }
    // Simple mode shows only the basics and returns before the pro sections are built.
    if (!settings.proMode) {
        SettingsSimple(
            items = basics,
            colors = colors,
            modifier = Modifier.fillMaxSize(),
        )
        return
    }

    // Pro mode puts the basics first and adds check and data sections. The probes link shows the
    // current set's id, and export goes through the onExport callback.
    SettingsPro(
        sections = listOf(
            UiTexts.SECTION_MAIN.resolve(language) to basics,
            UiTexts.SECTION_CHECK.resolve(language) to listOf(
                SettingsItem.Link(UiTexts.INTERVAL.resolve(language), UiTexts.interval(settings.intervalMinutes, language)) { onPanel("interval") },
                SettingsItem.Toggle(UiTexts.ON_NETWORK_CHANGE.resolve(language), null, settings.onNetworkChange) { setOnNetworkChange(repository, it) },
                SettingsItem.Link(UiTexts.PROBES.resolve(language), settings.probeSet.id) { onPanel("probes") },
            ),
            UiTexts.SECTION_DATA.resolve(language) to listOf(
                SettingsItem.Link(UiTexts.EXPORT.resolve(language), null, onExport),
                SettingsItem.Link(UiTexts.CLEAR.resolve(language), null) { onPanel("clear") },
            ),
        ),
        colors = colors,
        modifier = Modifier.fillMaxSize(),
    )
}

// Shows the content for the selected panel key; "category:<id>" keys show one category's sites.
@Composable
private fun DetailPanel(
    panel: String,
    repository: DesktopStatusRepository,
    status: DesktopStatus,
    language: String,
    colors: NetModeColors,
    onClose: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The back action calls onClose, which clears the panel key in DesktopTabContent.
        Action("←", colors.surface2, colors.text, true, onClose)
        when {
            // For "category:x" the id is "x". The title appears only when a row with that id
            // exists, while the site list is built from the verdict regardless.
            panel.startsWith("category:") -> {
                val probes = CategoryRows.personalProbes(status.settings.personalSites)
                val row = CategoryRows.of(
                    status.categories,
                    repository.profile,
                    status.verdict,
                    language,
                    probes,
                ).find { it.id == panel.removePrefix("category:") }
                row?.let { Label(it.title, colors.text, 19, true) }
                // Each site becomes "title: answer", plus " · detail" when detail is non-null.
                // orEmpty turns a missing detail into nothing.
                PagedDetails(DiagnosticsStates.sites(
                    panel.removePrefix("category:"), status.verdict, language, status.settings.proMode, probes,
                ).map { "${it.title}: ${it.answer}${it.detail?.let { detail -> " · $detail" }.orEmpty()}" }, colors)
            }
            panel == "probes" -> {
                Label(UiTexts.PROBES.resolve(language), colors.text, 19, true)
                // Each set's button is marked when it is the current one. Choosing a set saves it,
                // starts a check and closes the panel.
                ProbeSet.entries.forEach { set -> Action(
                    set.id + if (status.settings.probeSet == set) " ✓" else "",
                    colors.surface2, colors.text, true, remember(repository, set, onClose) { { applyProbeSet(repository, onClose, set) } },
                ) }
                // Lists the titles of the profile's probes whose set the current probe set
                // includes.
                PagedDetails(repository.profile.allProbes.filter { status.settings.probeSet.includes(it.set) }.map { it.title }, colors)
            }
            panel == "region" -> Label(repository.profile.displayTitle(language), colors.text, 18, false)
            panel == "tech" -> {
                Label(if (language == "ru") "Технические проверки" else "Technical checks", colors.text, 19, true)
                // Disabled while tech checks run. The click starts them through the repository.
                Action(if (language == "ru") "Проверить публичные адреса" else "Check public addresses", colors.button, colors.onButton, !status.techRunning,
                    repository::runTechChecks)
                if (status.techRunning) Label(UiTexts.CHECKING.resolve(language), colors.text2, 14, false)
                // A null result map shows an empty list. With no rows, PagedDetails has one page
                // and draws no page buttons.
                PagedDetails((status.tech ?: emptyMap()).map { "${it.key}: ${it.value}" }, colors)
            }
            panel == "about" -> Label(UiTexts.ABOUT_TEXT.resolve(language), colors.text, 17, false)
            panel == "clear" -> {
                Label(if (language == "ru") "Удалить локальный журнал и снимки проверок?" else "Delete local history and snapshots?", colors.text, 18, false)
                // Clears the journal, then closes the panel.
                Action(UiTexts.CLEAR.resolve(language), colors.button, colors.onButton, true,
                    remember(repository, onClose) { { repository.clearJournal(); onClose() } })
            }
            // weight(1f) lets the sites panel take the height left in this column below the back
            // action.
            panel == "sites" -> PersonalSitesPanel(repository, status, language, colors, Modifier.weight(1f))
            panel == "interval" -> {
                Label(UiTexts.INTERVAL.resolve(language), colors.text, 19, true)
                // Only these five intervals are offered, so a saved value outside them, such as
                // 10, leaves every entry unmarked. Choosing one saves it and closes the panel.
                listOf(1, 5, 15, 30, 60).forEach { minutes -> Action(UiTexts.interval(minutes, language) + if (status.settings.intervalMinutes == minutes) " ✓" else "",
                    colors.surface2, colors.text, true, remember(repository, minutes, onClose) { { applyInterval(repository, onClose, minutes) } }) }
            }
        }
    }
}

// Draws the detail rows ten to a page, laid out in columns of five, with the
// page buttons beneath them.
@Composable private fun PagedDetails(rows: List<String>, colors: NetModeColors) {
  // The page survives row changes because remember has no key. current clamps it for display
  // without writing the value back.
  var page by remember { mutableIntStateOf(0) }
  // 23 rows give (23 + 9) / 10 = 3 pages, and 0 rows give 1. On page index 2 the rows shown are 20
  // to 22.
  val pages = ((rows.size + 9) / 10).coerceAtLeast(1)
  val current = page.coerceIn(0, pages - 1)
  Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
    // chunked(5) splits a page into columns of up to five. With weight(1f), a full page gets two
    // equal columns, and the page with rows 20 to 22 gets one full-width column.
    rows.drop(current * 10).take(10).chunked(5).forEach { group ->
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        group.forEach { Label(it, colors.text2, size = 14) }
      }
    }
  }
  // Writes the requested page. PageButtons only offers indices from 0 to pages − 1.
  PageButtons(current, pages, colors) { page = it }
}

/**
 * A rounded text button. When disabled, its colors stay the same and only clicks are ignored.
 */
@Composable
fun Action(
    label: String,
    background: Color,
    foreground: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // background comes before clickable and padding, so both the colored shape and the click area
    // include the padding.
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

/**
 * bold selects SemiBold, not Bold.
 */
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
    // Returns without changes when the feature is unavailable or another change is still running.
    if (!launchAtLogin.available || !loginReady.value) return
    // Cleared before the launch, so a second call returns at the check above until finally resets
    // it.
    loginReady.value = false
    scope.launch {
        try {
            // loginEnabled changes only after setEnabled succeeds. A failure keeps the old value
            // and shows the exception's message.
            launchAtLogin.setEnabled(enabled)
            loginEnabled.value = enabled
            loginError.value = null
        } catch (e: Exception) {
            loginError.value = e.message
        } finally {
            // Runs after success or failure and makes the toggle usable again.
            loginReady.value = true
        }
    }
}

/**
 * Maps each tray action onto repository calls, window state and the application scope. The holders
 * let it read and flip the current values.
 */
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
        LinuxTrayAction.PRO -> repository.updateSettings { it.copy(proMode = !it.proMode) }
        // Asks for the opposite of the current loginEnabled value.
        LinuxTrayAction.LOGIN -> changeLogin(!loginEnabled.value)
        LinuxTrayAction.EXIT -> applicationScope.exitApplication()
    }
}

/**
 * Returns the dispose result that closes the repository when the owning DisposableEffect leaves
 * composition.
 */
private fun repositoryDisposable(
    repository: DesktopStatusRepository,
    disposableEffect: DisposableEffectScope,
): DisposableEffectResult {
    return disposableEffect.onDispose {
        repository.close()
    }
}

/**
 * Sets pro mode to the checkbox's new value.
 */
private fun onProModeChange(repository: DesktopStatusRepository, checked: Boolean) {
    repository.updateSettings { it.copy(proMode = checked) }
}

// With a tray icon the window is only hidden; without one, closing it quits the app.
private fun handleWindowClose(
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

/**
 * Reading .value during composition subscribes the caller, so trayMenu's pro checkbox recomposes
 * when the status changes.
 */
fun readStatus(status: State<DesktopStatus>): DesktopStatus = status.value

fun readLinuxTray(linuxTray: MutableState<LinuxTray?>): LinuxTray? = linuxTray.value

/**
 * Plain setters. Each write to a MutableState schedules recomposition for its readers.
 */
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

/**
 * Builds the tray menu. Its values come from holders, so each menu recomposition shows the latest
 * pro flag, login state and error.
 */
@Composable
internal fun MenuScope.trayMenu(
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
  // These remembered method references keep the same onClick instance until the repository or the
  // application changes.
  val check = remember(repository) { repository::refresh }
  val exit = remember(application) { application::exitApplication }
  Item(UiTexts.CHECK_SHORT.resolve(language), onClick = check)
  Item(if (language == "ru") "Открыть NetMode" else "Open NetMode", onClick = openWindow)
  Separator()
  CheckboxItem(
    UiTexts.PRO_MODE.resolve(language),
    checked = readStatus(status).settings.proMode,
    onCheckedChange = remember(repository) { { checked: Boolean -> onProModeChange(repository, checked) } },
  )
  // Disabled while the feature is unavailable or a login read or change runs. The new checked
  // value goes straight to changeLogin.
  CheckboxItem(
    if (language == "ru") "Запускать при входе" else "Launch at login",
    checked = readLoginEnabled(loginEnabled),
    enabled = launchAtLogin.available && readLoginReady(loginReady),
    onCheckedChange = changeLogin,
  )
  // A login error appears as a disabled item with no action.
  readLoginError(loginError)?.let { Item(it, enabled = false, onClick = {}) }
  Separator()
  Item(if (language == "ru") "Выход" else "Exit", onClick = exit)
}

@Composable
private fun NetModeWindowContent(
  repository: DesktopStatusRepository,
  status: DesktopStatus,
  language: String,
  openRequest: Int,
  loginEnabled: Boolean,
  canChangeLogin: Boolean,
  loginError: String?,
  changeLogin: (Boolean) -> Unit,
  windowScope: FrameWindowScope,
) {
  // Set on every recomposition. The AWT window then refuses to be resized below 720 × 520.
  windowScope.window.minimumSize = Dimension(720, 520)
  // The effect below restarts only when the counter differs from the last one, so a repeated
  // equal value does not refocus.
  // Each new open request brings the window to the front.
  LaunchedEffect(openRequest) { windowScope.bringWindowToFront() }
  // owner lets the share dialog attach to this AWT window.
  MainWindow(
    repository = repository,
    status = status,
    language = language,
    loginEnabled = loginEnabled,
    canChangeLogin = canChangeLogin,
    loginError = loginError,
    changeLogin = changeLogin,
    owner = windowScope.window,
  )
}

private fun setShareRequest(shareRequestState: MutableState<Pair<DesktopShareSnapshot, ShareKind?>?>, value: Pair<DesktopShareSnapshot, ShareKind?>?) {
    shareRequestState.value = value
}

private fun setTab(tabState: MutableState<Tab>, value: Tab) {
    tabState.value = value
}

private fun setPanel(panelState: MutableState<String?>, value: String?) {
    panelState.value = value
}

private fun setSnapshotAt(snapshotAtState: MutableState<Long?>, value: Long?) {
    snapshotAtState.value = value
}

private fun currentTab(tabState: MutableState<Tab>): Tab = tabState.value

/**
 * Builds the snapshot from the given status at call time and pairs it with a fixed kind.
 */
private fun requestShare(status: DesktopStatus, profile: RegionProfile, language: String, shareRequestState: MutableState<Pair<DesktopShareSnapshot, ShareKind?>?>, kind: ShareKind) {
    setShareRequest(shareRequestState, DesktopShareSnapshot(status, profile, language) to kind)
}

/**
 * Makes the same three writes as selectTab in MainWindow, so a new tab never keeps an old panel or
 * snapshot open.
 */
private fun switchTab(tabState: MutableState<Tab>, panelState: MutableState<String?>, snapshotAtState: MutableState<Long?>, next: Tab) {
    setTab(tabState, next)
    setPanel(panelState, null)
    setSnapshotAt(snapshotAtState, null)
}

/**
 * Spoken text for a tab in the given language, taken from UiTexts.tabSpoken.
 */
private fun bottomTabLabel(language: String, tab: Tab): String {
    return UiTexts.tabSpoken(tab, language)
}

@Composable
private fun bottomSectionContent(
    language: String,
    status: DesktopStatus,
    colors: NetModeColors,
    repository: DesktopStatusRepository,
) {
    // The label switches to the checking text while status.checking is set. The remembered refresh
    // reference stays the same for a given repository.
    CheckButton(
        UiTexts.CHECK_NOW.resolve(language),
        UiTexts.CHECKING.resolve(language),
        status.checking,
        colors,
        remember(repository) { repository::refresh },
    )
}

private fun navTabLabel(language: String, tab: Tab): String {
    return UiTexts.tabSpoken(tab, language)
}

/**
 * Maps the pro home's action index. 0 opens the tech panel, 1 switches to diagnostics and starts a
 * speed measurement, and any other index, such as 2, opens a report share.
 */
private fun handleHomeAction(
    repository: DesktopStatusRepository,
    openShare: (ShareKind) -> Unit,
    panelState: MutableState<String?>,
    tabState: MutableState<Tab>,
    index: Int,
) {
    when (index) {
        0 -> setPanel(panelState, "tech")
        1 -> {
            setTab(tabState, Tab.DIAGNOSTICS)
            repository.measureSpeed()
        }
        else -> openShare(ShareKind.REPORT)
    }
}

private fun selectCategory(panelState: MutableState<String?>, row: CategoryRow) {
    // DetailPanel strips the "category:" prefix again to find the row.
    setPanel(panelState, "category:${row.id}")
}

private fun selectSimpleCategory(panelState: MutableState<String?>, row: CategoryRow) {
    setPanel(panelState, "category:${row.id}")
}

private fun readJournalFilter(filterState: MutableIntState): Int {
    return filterState.intValue
}

private fun setJournalFilter(filterState: MutableIntState, index: Int) {
    filterState.intValue = index
}

private fun selectJournalFilter(filterState: MutableIntState, index: Int) {
    setJournalFilter(filterState, index)
}

/**
 * The row's time becomes the snapshot key, which DesktopTabContent looks up in status.checks.
 */
private fun selectProJournalRow(snapshotAtState: MutableState<Long?>, row: JournalProRow) {
    setSnapshotAt(snapshotAtState, row.at)
}

private fun readProJournalPage(pageState: MutableIntState): Int {
    return pageState.intValue
}

private fun setProJournalPage(pageState: MutableIntState, page: Int) {
    pageState.intValue = page
}

private fun changeProJournalPage(pageState: MutableIntState, page: Int) {
    setProJournalPage(pageState, page)
}

private fun selectJournalRow(
    events: List<NetEvent>,
    current: Int,
    shown: List<JournalRow>,
    snapshotAtState: MutableState<Long?>,
    row: JournalRow,
) {
    // The journal shows five events per page. Rows that look alike are equal, so the clicked row
    // is found by identity.
    val event = events.getOrNull(current * 5 + shown.indexOfFirst { it === row })
    // For example, the third row on page 3 maps to event 3 * 5 + 2 = 17. A row not in shown gives
    // -1, which on page 0 yields null. A null event passes null as the snapshot time.
    setSnapshotAt(snapshotAtState, event?.at)
}

/**
 * Steps from the captured current page, not from a fresh read of pageState.
 */
private fun showNewerJournalPage(current: Int, pageState: MutableIntState) {
    setSimpleJournalPage(pageState, current - 1)
}

/**
 * Has no upper bound here. The journal clamps the page with coerceIn when it draws.
 */
private fun showOlderJournalPage(current: Int, pageState: MutableIntState) {
    setSimpleJournalPage(pageState, current + 1)
}

private fun readSimpleJournalPage(pageState: MutableIntState): Int {
    return pageState.intValue
}

private fun setSimpleJournalPage(pageState: MutableIntState, page: Int) {
    pageState.intValue = page
}

private fun readStatsPeriod(periodState: MutableIntState): Int {
    return periodState.intValue
}

/**
 * 0 selects the day window and any other value the week window in the stats tab.
 */
private fun setStatsPeriod(periodState: MutableIntState, period: Int) {
    periodState.intValue = period
}

private fun selectProStatsPeriod(periodState: MutableIntState, period: Int) {
    setStatsPeriod(periodState, period)
}

private fun selectSimpleStatsPeriod(periodState: MutableIntState, period: Int) {
    setStatsPeriod(periodState, period)
}

private fun openSettingsPanel(panelState: MutableState<String?>, panel: String) {
    setPanel(panelState, panel)
}

/**
 * The rail is compact strictly below this height: 560 dp is compact, 600 dp is not.
 */
private val veryShortWindowMaxHeight: Dp = 600.dp

/**
 * Bottom navigation with the tab labels and a check button. selected is read from the tab holder,
 * so a tab change recomposes it.
 */
@Composable
private fun BoxWithConstraintsScope.DesktopCompactNavigation(
    tabs: List<String>, language: String, colors: NetModeColors, onTabSelected: (Tab) -> Unit,
    tabState: MutableState<Tab>, status: DesktopStatus,
    repository: DesktopStatusRepository,
) {
    BottomBlock(
        selected = currentTab(tabState),
        tabLabels = tabs,
        tabSpoken = remember(language) { { tab: Tab -> bottomTabLabel(language, tab) } },
        colors = colors,
        onSelect = onTabSelected,
        checkButton = { bottomSectionContent(language, status, colors, repository) },
    )
}

@Composable
private fun BoxWithConstraintsScope.DesktopNavigationRail(
    tabs: List<String>, language: String, status: DesktopStatus,
    colors: NetModeColors, onTabSelected: (Tab) -> Unit,
    repository: DesktopStatusRepository, tabState: MutableState<Tab>,
) {
    // The label lambda and the refresh reference are remembered so each recomposition passes
    // the same instance until the language or repository changes.
    NavRail(
        selected = currentTab(tabState),
        tabLabels = tabs,
        tabSpoken = remember(language) { { tab: Tab -> navTabLabel(language, tab) } },
        checkLabel = UiTexts.CHECK_SHORT.resolve(language),
        checkingLabel = UiTexts.CHECKING.resolve(language),
        checking = status.checking,
        colors = colors,
        onSelect = onTabSelected,
        onCheck = remember(repository) { repository::refresh },
        // Short windows get the compact rail
        compact = maxHeight < veryShortWindowMaxHeight,
    )
}

// Draws the previous and next page buttons with a page label between them; nothing is shown for a single page.
@Composable
private fun PageButtons(
    page: Int,
    pages: Int,
    colors: NetModeColors,
    change: (Int) -> Unit,
) {
    if (pages > 1) {
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow is disabled on the first page and the forward arrow on the last. Each
            // asks for the page one step away.
            Action("←", colors.surface2, colors.text, page > 0) { change(page - 1) }
            // Shown one-based, so index 0 of 3 pages reads "1 / 3".
            Label("${page + 1} / $pages", colors.text2, 14)
            Action("→", colors.surface2, colors.text, page < pages - 1) { change(page + 1) }
        }
    }
}

// The main window's top bar: the title row with its actions, and the
// optional error and login messages below it.
@Composable
private fun DesktopTopBar(
    status: DesktopStatus,
    loginError: String?,
    colors: NetModeColors,
    language: String,
    onShareClick: (ShareKind?) -> Unit,
    statusRepository: DesktopStatusRepository
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Label("NetMode", colors.text, 25, bold = true)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Always enabled. It opens sharing without a preselected kind.
                Action(UiTexts.SHARE.resolve(language), colors.surface2, colors.text, true) { onShareClick(null) }
                // Shows the checking text and is disabled while a check runs, so repeated clicks
                // do not start another refresh.
                Action(
                    if (status.checking) UiTexts.CHECKING.resolve(language) else UiTexts.CHECK_NOW.resolve(language),
                    colors.button,
                    colors.onButton,
                    enabled = !status.checking,
                    onClick = statusRepository::refresh
                )
            }
        }
        // The repository error and the login error each get their own line when present.
        status.error?.let { Label(it, colors.text, size = 13, bold = false, modifier = Modifier.padding(12.dp)) }
        loginError?.let { Label(it, colors.text, size = 13, bold = false, modifier = Modifier.padding(12.dp)) }
    }
}

/**
 * Draws the primary pane from the navigation holders it receives. The screens' callbacks write to
 * those holders, and the change shows on the next recomposition.
 */
@Composable
private fun DesktopTabContent(
    language: String,
    colors: NetModeColors,
    status: DesktopStatus,
    repository: DesktopStatusRepository,
    input: StatusInput,
    profile: RegionProfile,
    openShare: (ShareKind) -> Unit,
    windowClass: WindowClass,
    loginEnabled: Boolean,
    canChangeLogin: Boolean,
    changeLogin: (Boolean) -> Unit,
    snapshotAt: MutableState<Long?>,
    panel: MutableState<String?>,
    tab: MutableState<Tab>,
) {
    Box(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Read once per recomposition. The back action sets it to null, which lets the panel
            // or the tab show again.
            val snapshot = snapshotAt.value
            when {
                // Открытый снимок проверки перекрывает и панели, и вкладки.
                snapshot != null -> {
                    // A time with no stored check, for example after the journal is cleared,
                    // leaves only the back action on screen.
                    val stored = status.checks[snapshot]
                    Action("← ${UiTexts.JOURNAL.resolve(language)}", colors.surface2, colors.text, true) { snapshotAt.value = null }
                    if (stored != null) {
                        // Categories are recomputed from the stored check alone, passing the ids
                        // of that check's results.
                        val categories = CategoryStatus.of(profile, stored, stored.results.map { it.spec.id }.toSet())
                        CheckSnapshot(
                            stored.mode,
                            profile,
                            language,
                            null,
                            CategoryRows.of(categories, profile, stored, language, stored.personalResults.map { it.spec }),
                            colors,
                            status.settings.proMode,
                        )
                        // Each result shows as "probe title: outcome id", ten per page.
                        PagedDetails(stored.results.map { "${it.spec.title}: ${it.outcome.id}" }, colors)
                    }
                }
                // A panel covers the selected tab. Closing it clears the key, and the tab returns
                // unchanged. The !! read sits in the branch that has just checked for non-null.
                panel.value != null -> {
                    DetailPanel(
                        panel = panel.value!!,
                        repository = repository,
                        status = status,
                        language = language,
                        colors = colors,
                    ) { panel.value = null }
                }
                else -> when (tab.value) {
                    Tab.HOME -> {
                        if (status.settings.proMode) {
                            // The pro home is built from the shared input. Its actions go through
                            // handleHomeAction and its category rows through selectCategory.
                            val home = HomeStates.pro(input, profile, language, colors.dark)
                            HomePro(
                                home,
                                colors,
                                Modifier.fillMaxSize(),
                                onAction = { index -> handleHomeAction(repository, openShare, panel, tab, index) },
                                onCategory = { row -> selectCategory(panel, row) },
                            )
                        } else {
                            val homeSimple = HomeStates.simple(input, profile, language)
                            // wide comes from the window class, so the simple home's layout
                            // follows the window width.
                            HomeSimple(
                                homeSimple,
                                colors,
                                Modifier.fillMaxSize(),
                                wide = windowClass.wide,
                                onCategory = { row -> selectSimpleCategory(panel, row) },
                            )
                        }
                    }
                    // The same diagnostics as the home's secondary pane, shown here at full size
                    // as the tab's content.
                    Tab.DIAGNOSTICS -> DesktopDiagnostics(
                        repository = repository,
                        status = status,
                        input = input,
                        language = language,
                        colors = colors,
                        onTech = { panel.value = "tech" },
                        onSites = { panel.value = "sites" },
                    )
                    Tab.JOURNAL -> {
                        if (status.settings.proMode) {
                            // Remembered inside this branch, so leaving the journal tab or
                            // switching pro mode sets the filter back to 0.
                            val filter = remember { mutableIntStateOf(0) }
                            // При смене фильтра страница сбрасывается на первую.
                            val page = remember(filter.intValue) { mutableIntStateOf(0) }
                            // The filter index must stay inside FILTERS. It only changes through
                            // onFilter, called from the labels list.
                            val proFilter = JournalStates.FILTERS[filter.intValue]
                            val rows = JournalStates.pro(status.events, proFilter, profile, language)
                            // По пять строк на страницу.
                            val pageCount = maxOf((rows.size + 4) / 5, 1)
                            // Clamps a stale page after the list shrinks, without writing the
                            // clamped value back.
                            val pageIndex = page.intValue.coerceIn(0, pageCount - 1)
                            val shown = rows.drop(pageIndex * 5).take(5)
                            JournalPro(
                                filters = JournalStates.filterLabels(language),
                                selectedFilter = filter.intValue,
                                rows = shown,
                                emptyText = UiTexts.JOURNAL_EMPTY.resolve(language),
                                profile = profile,
                                colors = colors,
                                onFilter = { filter.intValue = it },
                                onRow = { row -> selectProJournalRow(snapshotAt, row) },
                            )
                            PageButtons(pageIndex, pageCount, colors) { page.intValue = it }
                        } else {
                            val page = remember { mutableIntStateOf(0) }
                            // Days are grouped relative to the current clock, which is read on
                            // each recomposition.
                            val simpleDays = JournalStates.simple(status.events, System.currentTimeMillis(), language)
                            // Only mode-change events, newest first, are used to turn a clicked
                            // row into a snapshot time.
                            val modeEvents = status.events.filter { it.type == EventType.MODE }.sortedByDescending { it.at }
                            val pageCount = maxOf((simpleDays.size + 4) / 5, 1)
                            val pageIndex = page.intValue.coerceIn(0, pageCount - 1)
                            val shown = simpleDays.drop(pageIndex * 5).take(5)
                            // An empty day list shows the empty text in place of the journal and
                            // its page controls.
                            if (simpleDays.isEmpty()) {
                                Label(UiTexts.JOURNAL_EMPTY.resolve(language), color = colors.text2, size = 17)
                            } else {
                                JournalSimple(
                                    rows = shown,
                                    profile = profile,
                                    language = language,
                                    colors = colors,
                                    pageLabel = JournalStates.pageLabel(pageIndex + 1, pageCount, language),
                                    newerLabel = UiTexts.NEWER.resolve(language).takeIf { pageIndex > 0 },
                                    olderLabel = UiTexts.OLDER.resolve(language).takeIf { pageIndex < pageCount - 1 },
                                    onRow = { row -> selectJournalRow(modeEvents, pageIndex, shown, snapshotAt, row) },
                                    onNewer = { page.intValue = pageIndex - 1 },
                                    onOlder = { page.intValue = pageIndex + 1 },
                                )
                            }
                        }
                    }
                    // Период: 0 — сутки, иначе неделя.
                    Tab.STATS -> {
                        // The period index is kept while the stats tab stays open and returns to
                        // the day view once the tab is left.
                        val period = remember { mutableIntStateOf(0) }
                        val snapshotNow = System.currentTimeMillis()
                            // 24 × 60 × 60 × 1000 = 86,400,000 ms for the day and seven times that
                            // for the week. since is now minus the span.
                            val span = (if (period.intValue == 0) 86_400_000L else 604_800_000L)
                            val since = snapshotNow - span
                            // Mode spans between since and now, shared by the pro lanes and by the
                            // simple shares and timeline.
                            val spansAll = EventStats.spans(status.events, since, snapshotNow)
                            val periods = listOf(UiTexts.DAY.resolve(language), UiTexts.WEEK.resolve(language))
                            // Day ticks are fixed, while week ticks depend on the current time.
                            val ticks = if (period.intValue == 0) StatsStates.DAY_TICKS else StatsStates.weekTicks(snapshotNow)
                            if (status.settings.proMode) {
                                // Shares of the spans grouped by connection. Each share is shown
                                // as a whole percent, truncated, so 0.456 becomes "45 %".
                                val totals = EventStats.grouped(EventStats.shares(spansAll))
                                // The journal entry counts all stored events, not only those in
                                // the selected period.
                                StatsPro(
                                    periods = periods,
                                    selectedPeriod = period.intValue,
                                    lanesTitle = UiTexts.TIERS_DAY.resolve(language),
                                    lanes = StatsStates.lanes(spansAll, since, snapshotNow),
                                    ticks = ticks,
                                    breakdownTitle = UiTexts.CONNECTIONS.resolve(language),
                                    breakdown = totals.connection.map { (type, share) -> ModeVisuals.title(type, profile, pro = true, language) to "${(share * 100).toInt()} %" },
                                    journalTitle = UiTexts.JOURNAL.resolve(language),
                                    journal = listOf(UiTexts.EVENTS.resolve(language) to status.events.size.toString()),
                                    profile = profile,
                                    language = language,
                                    colors = colors,
                                    modifier = Modifier.fillMaxSize(),
                                    onPeriod = { period.intValue = it },
                                )
                            } else {
                                // When StatsStates.summary returns null, the empty-stats text is
                                // shown.
                                StatsSimple(
                                    periods = periods,
                                    selectedPeriod = period.intValue,
                                    shares = StatsStates.shares(spansAll, profile),
                                    timeline = StatsStates.timeline(spansAll, since, snapshotNow, profile),
                                    ticks = ticks,
                                    summary = StatsStates.summary(spansAll, profile, language) ?: UiTexts.STATS_EMPTY.resolve(language),
                                    profile = profile,
                                    language = language,
                                    colors = colors,
                                    modifier = Modifier.fillMaxSize(),
                                    onPeriod = { period.intValue = it },
                                )
                            }
                    }
                    // onPanel writes any id straight into the panel state that DetailPanel
                    // receives.
                    Tab.SETTINGS -> SettingsPage(
                        repository = repository,
                        status = status,
                        language = language,
                        colors = colors,
                        onPanel = { panel.value = it },
                        onExport = { openShare(ShareKind.JOURNAL) },
                        loginEnabled = loginEnabled,
                        canChangeLogin = canChangeLogin,
                        changeLogin = changeLogin,
                    )
                }
            }
        }
    }

}

// Small helpers for the desktop screens that toggle diagnostics rows and filters,
// change settings through the repository, apply detail-panel actions, and set the current page.

private fun toggleExpanded(expanded: MutableState<Set<Int>>, index: Int) {
    // {0, 2} toggled at 2 gives {0}, and toggled at 1 gives {0, 1, 2}. The new set replaces the
    // old one, so the holder notifies its readers.
    expanded.value = if (index in expanded.value) expanded.value - index else expanded.value + index
}

private fun filterChip(filter: MutableState<String?>, chip: FailureChip) {
    // Selecting the active chip again clears the filter, and another chip replaces it.
    filter.value = if (filter.value == chip.title) null else chip.title
}

/**
 * 0 means tech checks. Any other index, negatives included, means sites.
 */
private fun pickTechOrSites(onTech: () -> Unit, onSites: () -> Unit, index: Int) {
    when (index) {
        0 -> onTech()
        else -> onSites()
    }
}

/**
 * Each setter copies the current settings inside updateSettings and changes one field.
 */
private fun setLightTheme(repository: DesktopStatusRepository, enabled: Boolean) {
    repository.updateSettings { settings -> settings.copy(lightTheme = enabled) }
}

private fun setProMode(repository: DesktopStatusRepository, enabled: Boolean) {
    repository.updateSettings { settings -> settings.copy(proMode = enabled) }
}

private fun setAlertOnModeChange(repository: DesktopStatusRepository, enabled: Boolean) {
    repository.updateSettings { settings -> settings.copy(alertOnModeChange = enabled) }
}

private fun setOnNetworkChange(repository: DesktopStatusRepository, enabled: Boolean) {
    repository.updateSettings { settings -> settings.copy(onNetworkChange = enabled) }
}

/**
 * Saves the interval, then closes the panel back to the settings list.
 */
private fun applyInterval(repository: DesktopStatusRepository, onClose: () -> Unit, minutes: Int) {
    repository.updateSettings { settings -> settings.copy(intervalMinutes = minutes) }
    onClose()
}

/**
 * Starts a check right after saving the new set, then closes the panel.
 */
private fun applyProbeSet(repository: DesktopStatusRepository, onClose: () -> Unit, set: ProbeSet) {
    repository.updateSettings { settings -> settings.copy(probeSet = set) }
    repository.refresh()
    onClose()
}

/**
 * Plain setter for a page holder.
 */
private fun changePage(page: MutableIntState, value: Int) {
    page.intValue = value
}
