package name.dortalio.netmode.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.awt.Frame
import name.dortalio.netmode.ui.components.AppScaffold
import name.dortalio.netmode.ui.components.Tab
import name.dortalio.netmode.ui.components.WindowClass
import name.dortalio.netmode.ui.mode.UiTexts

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
    // initialTab is read only on the first composition. Later changes to that argument do not
    // switch tabs.
    var tab by remember { mutableStateOf(initialTab) }
    // Null means no panel. The diagnostics strip sets it to "tech" or "sites".
    var panel by remember { mutableStateOf<String?>(null) }
    var snapshotAt by remember { mutableStateOf<Long?>(null) }
    // A null value means no share dialog is open.
    var shareRequest by remember { mutableStateOf<Pair<DesktopShareSnapshot, ShareKind>?>(null) }
    val colors = rememberNetModeColors(status.settings)
    // Input and profile are derived from status on every recomposition and shared by the content
    // and the diagnostics strip.
    val input = status.statusInput()
    val profile = status.regionProfile()
    // The snapshot is taken when the share is requested, so later status updates do not change
    // what the open dialog shows.
    val openShare: (ShareKind) -> Unit = { kind ->
        shareRequest = repository.shareSnapshot() to kind
    }
    // Switching tabs drops the open panel and snapshot.
    val selectTab: (Tab) -> Unit = { next ->
        tab = next
        panel = null
        snapshotAt = null
    }
    BoxWithConstraints {
        // This is recomputed whenever the available width changes, so resizing the window can
        // change the layout class.
        val windowClass = WindowClass.of(maxWidth)
        val labels = UiTexts.tabLabels(language)
        AppScaffold(
            windowClass,
            colors,
            topBar = {
                DesktopTopBar(status, loginError, colors, language, openShare, repository)
            },
            navigationRail = {
                DesktopNavigationRail(labels, language, colors, selectTab, tab, status, repository)
            },
            compactNavigation = {
                DesktopCompactNavigation(labels, language, status, colors, selectTab, repository, maxWidth, tab)
            },
            content = {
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
                    onSnapshotAt = { snapshotAt = it },
                    panel = panel,
                    onPanel = { panel = it },
                    tab = tab,
                )
            },
            // The simplified home shows the diagnostics strip while no panel or snapshot is open.
            overlay = if (tab == Tab.HOME && !status.settings.proMode && panel == null && snapshotAt == null) {
                {
                    Box(Modifier.fillMaxSize().padding(vertical = 18.dp)) {
                        DesktopDiagnostics(
                            repository,
                            status,
                            input,
                            language,
                            colors,
                            onTech = { panel = "tech" },
                            onSites = { panel = "sites" },
                        )
                    }
                }
            } else {
                null
            },
        )
    }
    // The share dialog sits outside BoxWithConstraints, so it does not depend on the measured
    // width. Its dismiss callback clears shareRequest, which closes it.
    shareRequest?.let { (snapshot, kind) ->
        DesktopShareDialog(owner, snapshot, kind, language, colors) { shareRequest = null }
    }
}
