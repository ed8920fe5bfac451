package name.dortalio.netmode.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import name.dortalio.netmode.core.classify.CategoryStatus
import name.dortalio.netmode.core.classify.EventStats
import name.dortalio.netmode.core.model.EventType
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.ui.components.Tab
import name.dortalio.netmode.ui.components.WindowClass
import name.dortalio.netmode.ui.mode.CategoryRows
import name.dortalio.netmode.ui.mode.HomeStates
import name.dortalio.netmode.ui.mode.JournalStates
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.mode.StatsStates
import name.dortalio.netmode.ui.mode.StatusInput
import name.dortalio.netmode.ui.mode.UiTexts
import name.dortalio.netmode.ui.screens.CheckSnapshot
import name.dortalio.netmode.ui.screens.HomePro
import name.dortalio.netmode.ui.screens.HomeSimple
import name.dortalio.netmode.ui.screens.JournalPro
import name.dortalio.netmode.ui.screens.JournalSimple
import name.dortalio.netmode.ui.screens.StatsPro
import name.dortalio.netmode.ui.screens.StatsSimple
import name.dortalio.netmode.ui.theme.NetModeColors

@Composable
private fun mainWindowContent(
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
    changeLogin: (String) -> Unit,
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
            val snapshot = snapshotAt.value
            // Branch order sets priority: an open snapshot wins over a panel, and a panel wins
            // over the tab, so the tab state is kept but not shown while either is set.
            when {
                // Открытый снимок проверки перекрывает и панели, и вкладки.
                snapshot != null -> {
                    // A timestamp with no stored check leaves just the back button on screen.
                    val stored = status.checks[snapshot]
                    // Back clears only the snapshot, so any panel or tab that was open before
                    // appears again.
                    Action("← ${UiTexts.JOURNAL.resolve(language)}", colors.surface2, colors.text, true) { snapshotAt.value = null }
                    if (stored != null) {
                        // The set drops duplicate spec ids from the stored results.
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
                        PagedDetails(stored.results.map { "${it.spec.title}: ${it.outcome.id}" }, colors)
                    }
                }
                panel.value != null -> {
                    DetailPanel(
                        id = panel.value!!,
                        repository = repository,
                        status = status,
                        language = language,
                        colors = colors,
                    ) { panel.value = null }
                }
                else -> when (tab.value) {
                    Tab.HOME -> {
                        if (status.settings.proMode) {
                            val home = HomeStates.pro(input, profile, language, colors.dark)
                            HomePro(
                                home,
                                colors,
                                Modifier.fillMaxSize(),
                                onLeadingAction = { index -> handleHomeAction(repository, openShare, panel, tab, index) },
                                onOpenDetails = { row -> selectCategory(panel, row) },
                                scrollable = true,
                            )
                        } else {
                            val homeSimple = HomeStates.simple(input, profile, language)
                            HomeSimple(
                                homeSimple,
                                colors,
                                Modifier.fillMaxSize(),
                                twoColumn = windowClass.wide,
                                onOpenDetails = { row -> selectSimpleCategory(panel, row) },
                            )
                        }
                    }
                    Tab.DIAGNOSTICS -> DesktopDiagnostics(
                        repository = repository,
                        status = status,
                        diagnosticsInput = input,
                        language = language,
                        colors = colors,
                        onOpenTechDetails = { panel.value = "tech" },
                        onOpenSitesDetails = { panel.value = "sites" },
                    )
                    Tab.JOURNAL -> {
                        if (status.settings.proMode) {
                            // State remembered inside this branch is lost when the tab or the mode
                            // changes, so the filter starts again at 0.
                            val filter = remember { mutableIntStateOf(0) }
                            // При смене фильтра страница сбрасывается на первую.
                            val page = remember(filter.intValue) { mutableIntStateOf(0) }
                            // Index 0 must exist in FILTERS, and onFilter must only pass indexes
                            // within it.
                            val proFilter = JournalStates.FILTERS[filter.intValue]
                            val rows = JournalStates.pro(status.events, proFilter, profile, language)
                            // По пять строк на страницу.
                            val pageCount = maxOf((rows.size + 4) / 5, 1)
                            // The page is not reset when the row count shrinks under the same
                            // filter, so it is clamped: a stored page 2 with 6 rows gives 2 pages
                            // and shows index 1.
                            val pageIndex = page.intValue.coerceIn(0, pageCount - 1)
                            // The last page may hold fewer than five rows.
                            val shown = rows.drop(pageIndex * 5).take(5)
                            JournalPro(
                                filterLabels = JournalStates.filterLabels(language),
                                selected = filter.intValue,
                                rows = shown,
                                empty = UiTexts.JOURNAL_EMPTY.resolve(language),
                                profile = profile,
                                colors = colors,
                                onFilter = { filter.intValue = it },
                                onOpenRow = { row -> selectProJournalRow(snapshotAt, row) },
                                scrollable = true,
                            )
                            // The buttons get the clamped index, so a step from it always stays in
                            // range.
                            PageButtons(pageIndex, pageCount, colors) { page.intValue = it }
                        } else {
                            // This page is not keyed to anything; only the clamp below keeps it
                            // valid as days come and go.
                            val page = remember { mutableIntStateOf(0) }
                            // The current time is read on every recomposition, so the grouping
                            // into days follows the clock.
                            val simpleDays = JournalStates.simple(status.events, System.currentTimeMillis(), language)
                            // Only MODE events, newest first; they go with the page index and the
                            // visible days to selectJournalRow.
                            val modeEvents = status.events.filter { it.type == EventType.MODE }.sortedByDescending { it.timestamp }
                            val pageCount = maxOf((simpleDays.size + 4) / 5, 1)
                            val pageIndex = page.intValue.coerceIn(0, pageCount - 1)
                            val shown = simpleDays.drop(pageIndex * 5).take(5)
                            // The empty check uses the full list, so JournalSimple never gets an
                            // empty page.
                            if (simpleDays.isEmpty()) {
                                Label(UiTexts.JOURNAL_EMPTY.resolve(language), color = colors.text2, size = 17)
                            } else {
                                // The newer label is set only after the first page and the older
                                // one only before the last; prev and next step from the clamped
                                // index.
                                JournalSimple(
                                    days = shown,
                                    profile = profile,
                                    language = language,
                                    colors = colors,
                                    pageLabel = JournalStates.pageLabel(pageIndex + 1, pageCount, language),
                                    prevLabel = UiTexts.NEWER.resolve(language).takeIf { pageIndex > 0 },
                                    nextLabel = UiTexts.OLDER.resolve(language).takeIf { pageIndex < pageCount - 1 },
                                    onOpenRow = { row -> selectJournalRow(modeEvents, pageIndex, shown, snapshotAt, row) },
                                    onPrev = { page.intValue = pageIndex - 1 },
                                    onNext = { page.intValue = pageIndex + 1 },
                                )
                            }
                        }
                    }
                    // Период: 0 — сутки, иначе неделя.
                    Tab.STATS -> {
                        val period = remember { mutableIntStateOf(0) }
                        // Read once so the window, ticks, spans and lanes all end at the same
                        // instant.
                        val snapshotNow = System.currentTimeMillis()
                            // 86,400,000 ms is 24 hours; 604,800,000 ms is 7 days.
                            val span = (if (period.intValue == 0) 86_400_000L else 604_800_000L)
                            val since = snapshotNow - span
                            val spansAll = EventStats.spans(status.events, since, snapshotNow)
                            val periods = listOf(UiTexts.DAY.resolve(language), UiTexts.WEEK.resolve(language))
                            // Day ticks are fixed; week ticks depend on the current time.
                            val ticks = if (period.intValue == 0) StatsStates.DAY_TICKS else StatsStates.weekTicks(snapshotNow)
                            if (status.settings.proMode) {
                                val totals = EventStats.grouped(EventStats.shares(spansAll))
                                // Shares are turned into whole percents by truncation, so 0.999
                                // shows as 99 % and the legends can add up to less than 100. The
                                // event total counts every event, not just the chosen period.
                                StatsPro(
                                    periods = periods,
                                    selected = period.intValue,
                                    mixCaption = UiTexts.TIERS_DAY.resolve(language),
                                    lanes = StatsStates.lanes(spansAll, since, snapshotNow),
                                    ticks = ticks,
                                    connectionCaption = UiTexts.CONNECTIONS.resolve(language),
                                    connectionLegends = totals.connection.map { (type, share) -> ModeVisuals.title(type, profile, proMode = true, language) to "${(share * 100).toInt()} %" },
                                    totalCaption = UiTexts.JOURNAL.resolve(language),
                                    totals = listOf(UiTexts.EVENTS.resolve(language) to status.events.size.toString()),
                                    profile = profile,
                                    language = language,
                                    colors = colors,
                                    modifier = Modifier.fillMaxSize(),
                                    onChoose = { period.intValue = it },
                                    scrollable = true,
                                )
                            } else {
                                // When summary returns null the empty-stats text is shown instead.
                                StatsSimple(
                                    periods = periods,
                                    selected = period.intValue,
                                    shares = StatsStates.shares(spansAll, profile),
                                    timeline = StatsStates.timeline(spansAll, since, snapshotNow, profile),
                                    ticks = ticks,
                                    legend = StatsStates.summary(spansAll, profile, language) ?: UiTexts.STATS_EMPTY.resolve(language),
                                    profile = profile,
                                    language = language,
                                    colors = colors,
                                    modifier = Modifier.fillMaxSize(),
                                    onChoose = { period.intValue = it },
                                )
                            }
                    }
                    // onOpenPanel writes any id straight into the panel state that DetailPanel
                    // receives.
                    Tab.SETTINGS -> SettingsPage(
                        repository = repository,
                        status = status,
                        language = language,
                        colors = colors,
                        onOpenPanel = { panel.value = it },
                        onShareJournal = { openShare(ShareKind.JOURNAL) },
                        loginEnabled = loginEnabled,
                        canChangeLogin = canChangeLogin,
                        changeLogin = changeLogin,
                    )
                }
            }
        }
    }

}
