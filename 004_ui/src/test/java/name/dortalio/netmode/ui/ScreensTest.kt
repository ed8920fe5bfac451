/*
 * Draws each full screen, in simple and pro variants, from state that the HomeStates,
 * DiagnosticsStates, JournalStates and StatsStates builders make from the shared fixtures. Each
 * test checks a few of the texts shown and taps one control. Callbacks write into got, which is
 * checked right after the tap or after render returns. Several expected indexes follow the order
 * of the lists the builders return, the same order StatesTest asserts, so reordering a builder's
 * output breaks both files.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package name.dortalio.netmode.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.test.Test
import kotlin.test.assertEquals
import name.dortalio.netmode.ui.mode.DiagnosticsStates
import name.dortalio.netmode.ui.mode.HomeStates
import name.dortalio.netmode.ui.mode.JournalStates
import name.dortalio.netmode.ui.mode.StatsStates
import name.dortalio.netmode.ui.mode.StatusLines
import name.dortalio.netmode.ui.mode.UiTexts
import name.dortalio.netmode.ui.screens.DiagnosticsPro
import name.dortalio.netmode.ui.screens.DiagnosticsSimple
import name.dortalio.netmode.ui.screens.HomeDensity
import name.dortalio.netmode.ui.screens.HomePro
import name.dortalio.netmode.ui.screens.HomeSimple
import name.dortalio.netmode.ui.screens.JournalPro
import name.dortalio.netmode.ui.screens.JournalSimple
import name.dortalio.netmode.ui.screens.OnboardingScreen
import name.dortalio.netmode.ui.screens.SettingsItem
import name.dortalio.netmode.ui.screens.SettingsPro
import name.dortalio.netmode.ui.screens.SettingsSimple
import name.dortalio.netmode.ui.screens.StatsPro
import name.dortalio.netmode.ui.screens.StatsSimple

/** Each screen drawn once from state built on the classified verdict, with one of its taps. */
class ScreensTest {
    private val periods = listOf("День", "Неделя")
    /**
     * Last value a screen callback wrote: an index, id, mode or marker string, depending on the
     * test.
     */
    private var got: Any? = null

    @Test fun homeSimpleFitsItsHeight() {
        val state = HomeStates.simple(INPUT, PROFILE, "ru")
        // Width stays 480; at a height of 1200 the screen must settle on FULL density, and at 320
        // on anything else.
        for ((height, full) in listOf(1200 to true, 320 to false)) {
            val choices = mutableListOf<HomeDensity>()
            // onChoice can fire more than once while layout settles, so every choice is collected
            // and only the last one counts.
            render(480, height, { HomeSimple(state, COLORS, onChoice = { choices += it.density }, onCategory = { got = it.id }) }) {
                shows("Ограниченный доступ")
                // last() throws if no choice was reported; on failure the message shows the height
                // and the whole history.
                assertEquals(full, choices.last() == HomeDensity.FULL, "$height: $choices")
            }
        }
        // Requiring a click action picks the tappable row among nodes with this description, and
        // onNode fails if more than one still matches.
        render(content = { HomeSimple(state, COLORS, onCategory = { got = it.id }) }) { onNode(hasContentDescription("Госуслуги: да") and hasClickAction()).performClick() }
        assertEquals("gov", got)
    }

    /**
     * Actions are reported by index, and "Замер скорости" is the second pro action (Speed test in
     * StatesTest), so the tap gives 1.
     */
    @Test fun homePro() = render(1200, 900, { HomePro(HomeStates.pro(INPUT, PROFILE, "ru", false), COLORS, onAction = { got = it }, desktop = true) }) {
        shows("Белый список"); shows("Обрыв TLS · 1"); shows("МТС · LTE · SIM 1")
        onNodeWithText("Замер скорости").performClick()
        assertEquals(1, got)
    }

    /**
     * Both !! make the test fail if the network line or the simple speed is null for these
     * fixtures.
     */
    @Test fun diagnosticsSimple() = render(content = {
        DiagnosticsSimple(DiagnosticsStates.whyTitle(VERDICT.mode, PROFILE, "ru"), DiagnosticsStates.reasons(CATEGORIES, "ru"),
            "Подключение", StatusLines.network(VERDICT, "ru", false)!!, "Скорость",
            DiagnosticsStates.speedLine(DiagnosticsStates.simpleSpeed(SPEED)!!, "ru"), "Замерить", COLORS, onMeasure = { got = true })
    }) {
        shows("Почему „Ограниченный доступ“"); shows("Зарубежные не открываются"); shows("20 Мбит/с — ")
        onNodeWithText("Замерить").performClick()
        assertEquals(true, got)
    }

    @Test fun diagnosticsPro() {
        val state = DiagnosticsStates.pro(INPUT, PROFILE, "ru", false, DiagnosticsStates.speedResults(SPEED, "ru"))
        // Tier 1 starts expanded; onToggle gets a tier index and onOpenSection a section index
        // prefixed "s", so the two can't be mixed up in got.
        render(content = { DiagnosticsPro(state, COLORS, expanded = setOf(1), onToggle = { got = it }, onOpenSection = { got = "s$it" }) }) {
            shows("2 из 4 сайтов отвечают"); shows("Обрыв TLS · 40 мс"); shows("20 Мбит/с")
            // The first tier reports 0, and "Мои сайты", the second action, opens as "s1".
            onNodeWithText("Свободный интернет").performClick()
            assertEquals(0, got)
            onNodeWithText("Мои сайты").performClick()
            assertEquals("s1", got)
        }
    }

    @Test fun journalSimple() {
        val rows = JournalStates.simple(EVENTS, NOW, "ru")
        // The page label reads "1 из 2"; onRow gets the row's mode, and "Раньше" asks for older
        // rows.
        render(content = { JournalSimple(rows, PROFILE, "ru", COLORS, JournalStates.pageLabel(1, 2, "ru"), null, "Раньше", onRow = { got = it.mode }, onOlder = { got = "older" }) }) {
            shows("1 из 2")
            // The open-mode row is the second one, found by part of its description, so got must
            // equal rows[1].mode.
            onNodeWithContentDescription("Свободный интернет", substring = true).performClick()
            assertEquals(rows[1].mode, got)
            onNodeWithText("Раньше").performClick()
            assertEquals("older", got)
        }
    }

    /**
     * Filter 0 is selected, and "SIM" must be reported as index 3 of the filter labels.
     */
    @Test fun journalPro() = render(content = {
        JournalPro(JournalStates.filterLabels("ru"), 0, JournalStates.pro(EVENTS, null, PROFILE, "ru"), "Пусто", PROFILE, COLORS, onFilter = { got = it })
    }) {
        shows("Подключение: Wi-Fi"); shows("Белый список. ")
        onNodeWithText("SIM").performClick()
        assertEquals(3, got)
    }

    @Test fun statsSimple() {
        val summary = StatsStates.summary(SPANS, PROFILE, "ru")!!
        // The timeline spans from NOW - 4000 to NOW, the same window StatesTest checks.
        render(content = {
            StatsSimple(periods, 0, StatsStates.shares(SPANS, PROFILE), StatsStates.timeline(SPANS, NOW - 4000, NOW, PROFILE),
                StatsStates.DAY_TICKS, summary, PROFILE, "ru", COLORS, onPeriod = { got = it })
        }) {
            // 75 is the restricted share in percent that SPANS give.
            shows(summary); shows("75")
            onNodeWithText("Неделя").performClick()
            assertEquals(1, got)
        }
    }

    /**
     * Period 1 is selected, so tapping "День" must report 0; the lane legend carries the 75 % and
     * 25 % shares.
     */
    @Test fun statsPro() = render(content = {
        StatsPro(periods, 1, "Ступени", StatsStates.lanes(SPANS, NOW - 4000, NOW), StatsStates.weekTicks(NOW), "Сети", listOf("Wi-Fi" to "100 %"),
            "Журнал", listOf("12:00" to "Белый список"), PROFILE, "ru", COLORS, onPeriod = { got = it })
    }) {
        shows("Белый список 75 %"); shows("Свободный интернет 25 %")
        onNodeWithText("День").performClick()
        assertEquals(0, got)
    }

    @Test fun settingsSimpleAndPro() {
        // The toggle starts off, so a tap must pass true to its callback; the link reports "link".
        val items = listOf(SettingsItem.Toggle(UiTexts.LIGHT_THEME.resolve("ru"), null, false) { got = it },
            SettingsItem.Link(UiTexts.REGION.resolve("ru"), UiTexts.REGION_AUTO.resolve("ru")) { got = "link" })
        render(content = { SettingsSimple(items, COLORS) }) {
            onNodeWithText("Светлая тема").performClick()
            assertEquals(true, got)
        }
        // SettingsPro shows the same items grouped under the section title "Вид".
        render(content = { SettingsPro(listOf("Вид" to items), COLORS) }) {
            shows("Вид"); onNodeWithText("Регион").performClick()
            assertEquals("link", got)
        }
    }

    @Test fun onboarding() {
        // Only the first page is drawn, with its position 0 and the total page count.
        val pages = UiTexts.onboarding("ru", notificationsAsked = false)
        render(content = { OnboardingScreen(pages[0], 0, pages.size, PROFILE, "ru", COLORS, onPrimary = { got = "next" }, onSkip = { got = "skip" }) }) {
            shows("Нет интернета"); shows("Свободный интернет"); shows("Режим: Ограниченный доступ")
            // The primary and skip buttons report different markers, so the second assert proves
            // the skip tap.
            onNodeWithText("Дальше").performClick()
            assertEquals("next", got)
            onNodeWithText("Пропустить").performClick()
            assertEquals("skip", got)
        }
    }
}
