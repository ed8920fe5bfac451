package name.dortalio.netmode.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import name.dortalio.netmode.core.model.NetEvent
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.ui.components.CategoryRow
import name.dortalio.netmode.ui.components.CheckButton
import name.dortalio.netmode.ui.components.Tab
import name.dortalio.netmode.ui.mode.UiTexts
import name.dortalio.netmode.ui.screens.JournalProRow
import name.dortalio.netmode.ui.screens.JournalRow
import name.dortalio.netmode.ui.theme.NetModeColors

private fun mainWindowLambda12_0(status: DesktopStatus, profile: RegionProfile, language: String, shareRequestDelegate: MutableState<Pair<DesktopShareSnapshot, ShareKind>>, it: ShareKind) {
    // Captures status, profile and language as they are when the share is requested, paired with
    // its kind.
    mainWindowLambda11(shareRequestDelegate, DesktopShareSnapshot(status, profile, language) to it)
}

/**
 * Changing tab also clears the open panel and the selected snapshot, so neither carries over to
 * the new tab.
 */
private fun mainWindowLambda13_0(tabDelegate: MutableState<Tab>, panelDelegate: MutableState<String>, snapshotAtDelegate: MutableState<Long>, it: Tab) {
    mainWindowLambda2(tabDelegate, it)
    mainWindowLambda5(panelDelegate, null)
    mainWindowLambda8(snapshotAtDelegate, null)
}

private fun mainWindowLambda14_0_0(language: String, it: Tab): String {
    return UiTexts.tabSpoken(it, language)
}

@Composable
private fun mainWindowLambda14_1_1(
    language: String,
    status: DesktopStatus,
    colors: NetModeColors,
    repository: DesktopStatusRepository,
) {
    CheckButton(
        UiTexts.CHECK_NOW.resolve(language),
        UiTexts.CHECKING.resolve(language),
        status.checking,
        colors,
        remember(repository) { repository::checkNow },
    )
}

private fun mainWindowLambda14_2_0_0(language: String, it: Tab): String {
    return UiTexts.tabSpoken(it, language)
}

private fun mainWindowLambda14_3_0_0_3_0(
    repository: DesktopStatusRepository,
    openShare: (ShareKind) -> Unit,
    panelDelegate: MutableState<String>,
    tabDelegate: MutableState<Tab>,
    it: Int,
) {
    // Action index: 0 opens the "tech" panel, 1 switches to diagnostics and starts a speed
    // measurement, and any other value opens the report share.
    when (it) {
        0 -> mainWindowLambda5(panelDelegate, "tech")
        1 -> {
            mainWindowLambda2(tabDelegate, Tab.DIAGNOSTICS)
            repository.measureSpeed()
        }
        else -> openShare(ShareKind.REPORT)
    }
}

private fun mainWindowLambda14_3_0_0_4_0(panelDelegate: MutableState<String>, it: CategoryRow) {
    // Panel keys for categories use the form "category:<id>". The other category handler writes
    // the same key.
    mainWindowLambda5(panelDelegate, "category:${it.id}")
}

private fun mainWindowLambda14_3_0_0_5_0(panelDelegate: MutableState<String>, it: CategoryRow) {
    mainWindowLambda5(panelDelegate, "category:${it.id}")
}

private fun mainWindowLambda14_3_0_0_9(filterDelegate: MutableIntState): Int {
    return filterDelegate.intValue
}

private fun mainWindowLambda14_3_0_0_10(filterDelegate: MutableIntState, i: Int) {
    filterDelegate.intValue = i
}

private fun mainWindowLambda14_3_0_0_14_0(filterDelegate: MutableIntState, it: Int) {
    mainWindowLambda14_3_0_0_10(filterDelegate, it)
}

private fun mainWindowLambda14_3_0_0_15_0(snapshotAtDelegate: MutableState<Long>, it: JournalProRow) {
    mainWindowLambda8(snapshotAtDelegate, it.at)
}

private fun mainWindowLambda14_3_0_0_12(pageDelegate: MutableIntState): Int {
    return pageDelegate.intValue
}

private fun mainWindowLambda14_3_0_0_13(pageDelegate: MutableIntState, i: Int) {
    pageDelegate.intValue = i
}

private fun mainWindowLambda14_3_0_0_16_0(pageDelegate: MutableIntState, it: Int) {
    mainWindowLambda14_3_0_0_13(pageDelegate, it)
}

private fun mainWindowLambda14_3_0_0_24_0(
    events: List<NetEvent>,
    current: Int,
    shown: List<JournalRow>,
    snapshotAtDelegate: MutableState<Long>,
    row: JournalRow,
) {
    // The journal shows five events per page.
    val event = events.getOrNull(current * 5 + shown.indexOf(row))
    // For example, the third row on page 3 maps to event 3 * 5 + 2 = 17. A row not in shown gives
    // indexOf -1, which on page 0 yields null. A null event passes null as the snapshot time.
    mainWindowLambda8(snapshotAtDelegate, event?.at)
}

/**
 * Steps from the captured current page, not from a fresh read of pageDelegate.
 */
private fun mainWindowLambda14_3_0_0_25_0(current: Int, pageDelegate: MutableIntState) {
    mainWindowLambda14_3_0_0_19(pageDelegate, current - 1)
}

private fun mainWindowLambda14_3_0_0_26_0(current: Int, pageDelegate: MutableIntState) {
    mainWindowLambda14_3_0_0_19(pageDelegate, current + 1)
}

private fun mainWindowLambda14_3_0_0_18(pageDelegate: MutableIntState): Int {
    return pageDelegate.intValue
}

private fun mainWindowLambda14_3_0_0_19(pageDelegate: MutableIntState, i: Int) {
    pageDelegate.intValue = i
}

private fun mainWindowLambda14_3_0_0_28(periodDelegate: MutableIntState): Int {
    return periodDelegate.intValue
}

private fun mainWindowLambda14_3_0_0_29(periodDelegate: MutableIntState, i: Int) {
    periodDelegate.intValue = i
}

private fun mainWindowLambda14_3_0_0_31_0(periodDelegate: MutableIntState, it: Int) {
    mainWindowLambda14_3_0_0_29(periodDelegate, it)
}

private fun mainWindowLambda14_3_0_0_32_0(periodDelegate: MutableIntState, it: Int) {
    mainWindowLambda14_3_0_0_29(periodDelegate, it)
}

private fun mainWindowLambda14_3_0_0_33_0(panelDelegate: MutableState<String>, it: String) {
    mainWindowLambda5(panelDelegate, it)
}
