package name.dortalio.netmode.desktop

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.ui.components.BottomBlock
import name.dortalio.netmode.ui.components.NavRail
import name.dortalio.netmode.ui.components.Tab
import name.dortalio.netmode.ui.mode.UiTexts
import name.dortalio.netmode.ui.theme.NetModeColors

/**
 * The comparison is strict, so a window exactly 600dp tall still gets the full rail.
 */
private val veryShortWindowMaxHeight: Dp = 600.dp

@Composable
private fun BoxWithConstraintsScope.bottomSection(
    tabs: List<Tab>, language: String, colors: NetModeColors, onTabSelected: (Tab) -> Unit,
    tabState: MutableState<Tab>, status: DesktopStatus,
    repository: DesktopStatusRepository,
) {
    // The remembered tab label is rebuilt only when the language changes.
    BottomBlock(
        tab = currentTab(tabState),
        tabs = tabs,
        tabLabel = remember(language) { { tab: Tab -> bottomTabLabel(language, tab) } },
        colors = colors,
        onTabSelected = onTabSelected,
        statusCard = { bottomSectionContent(language, status, colors, repository) },
    )
}

/**
 * The BoxWithConstraintsScope receiver supplies the maxHeight used to pick the compact rail.
 */
@Composable
private fun BoxWithConstraintsScope.navRailSection(
    tabs: List<Tab>, language: String, status: DesktopStatus,
    colors: NetModeColors, onTabSelected: (Tab) -> Unit,
    repository: DesktopStatusRepository, tabState: MutableState<Tab>,
) {
    // The label lambda and the refreshNow reference are remembered so each recomposition passes
    // the same instance until the language or repository changes.
    NavRail(
        tab = currentTab(tabState),
        tabs = tabs,
        tabLabel = remember(language) { { tab: Tab -> navTabLabel(language, tab) } },
        listeningTitle = UiTexts.CHECK_SHORT.resolve(language),
        refreshingTitle = UiTexts.CHECKING.resolve(language),
        checking = status.checking,
        colors = colors,
        onTabSelected = onTabSelected,
        onListeningClick = remember(repository) { repository::refreshNow },
        // Short windows get the compact rail
        compact = maxHeight < veryShortWindowMaxHeight,
    )
}
