/*
 * Checks the state builders without drawing anything. Given the shared verdict, categories, speed
 * results, events and spans, each builder must return the exact rows, counts and texts the screens
 * show, in Russian or English. Expectations that depend on the time of NOW are built from clock
 * rather than written out. The orders asserted here are the ones the screen tests rely on when
 * they tap by index.
 */
package name.dortalio.netmode.ui

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import name.dortalio.netmode.core.model.EventType
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.SimpleStateId
import name.dortalio.netmode.ui.components.Tab
import name.dortalio.netmode.ui.mode.DiagnosticsStates
import name.dortalio.netmode.ui.mode.HomeStates
import name.dortalio.netmode.ui.mode.JournalStates
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.mode.StatsStates
import name.dortalio.netmode.ui.mode.StatusLines
import name.dortalio.netmode.ui.mode.UiTexts

/** The state builders turn a classified verdict, events and spans into the rows the screens show. */
class StatesTest {
    /**
     * NOW formatted by StatusLines, so the expected check lines follow that formatting rather than
     * a fixed hour.
     */
    private val clock = StatusLines.localClock(NOW)

    @Test fun homeRowsInRussianAndEnglish() {
        val simple = HomeStates.simple(INPUT, PROFILE, "ru")
        assertEquals(NetworkMode.WHITELIST, simple.mode)
        assertEquals("Проверено в $clock · МТС LTE", simple.checkLine)
        assertEquals("$clock · МТС", simple.checkLineShort)
        // One answer per category, in fixture order; the subtitle of the partly row names which
        // tiers pass.
        assertEquals(listOf("да", "частично", "нет"), simple.categories.map { it.answer })
        assertEquals("Белый — да, Нац — нет", simple.categories[1].subtitle)
        // The down summary lists only the categories answered "нет".
        assertEquals("Не работают: зарубежные", simple.downSummary)
        val pro = HomeStates.pro(INPUT, PROFILE, "en", dark = false)
        assertEquals("Tiers · level 2 of 5", pro.tiersTitle)
        // Tiers run from free internet to government sites; the first two have no passing probe
        // and the last two pass.
        assertEquals(listOf("Free internet 0/1", "National segment 0/1", "Allow-list only 1/1", "Government sites only 1/1"),
            pro.tiers.map { "${it.title} ${it.passed}/${it.total}" })
        // All five failure kinds are listed in a fixed order, including those with a count of
        // zero.
        assertEquals(listOf("TLS reset 1", "DNS error 0", "Timeout 1", "TCP refused 0", "Unexpected response 0"),
            pro.failures.map { "${it.title} ${it.count}" })
        assertEquals(listOf("Network" to "МТС · LTE · SIM 1", "VPN" to "off"), pro.connection)
        assertEquals(listOf("Tech checks", "Speed test", "Export"), pro.actions)
    }

    @Test fun diagnosticsRowsInRussianAndEnglish() {
        assertEquals("Почему „Ограниченный доступ“", DiagnosticsStates.whyTitle(VERDICT.mode, PROFILE, "ru"))
        // Category names stay as the fixture gives them; only the verdict words are translated.
        assertEquals(listOf("Госуслуги open", "Рунет partly open", "Зарубежные do not open"),
            DiagnosticsStates.reasons(CATEGORIES, "en").map { it.text })
        val speed = DiagnosticsStates.speedResults(SPEED, "ru")
        // A missing upload result shows a dash after its localized title.
        assertEquals(listOf("CDN 20 Мбит/с", "${UiTexts.SPEED_UPLOAD.resolve("ru")} —"), speed.map { "${it.title} ${it.value}" })
        val pro = DiagnosticsStates.pro(INPUT, PROFILE, "ru", false, speed)
        // Two of the four probes answer, the allow-list and government ones.
        assertEquals("Белый список: 2 из 4 сайтов отвечают", pro.summary)
        // Probes flattened tier by tier, in the same order as the home tiers.
        assertEquals(listOf("Заруб Таймаут", "Нац Обрыв TLS", "Белый Отвечает", "Гос Отвечает"),
            pro.tiers.flatMap { tier -> tier.probes.map { "${it.title} ${it.outcome}" } })
        assertEquals(listOf("Тех. проверки", "Мои сайты"), pro.actions)
    }

    @Test fun journalRowsInRussianAndEnglish() {
        val simple = JournalStates.simple(EVENTS, NOW, "ru")
        // The simple journal keeps only the two mode events.
        assertEquals(listOf(NetworkMode.WHITELIST, NetworkMode.OPEN), simple.map { it.mode })
        assertEquals("$clock · МТС LTE", simple.first().subtitle)
        val pro = JournalStates.pro(EVENTS, null, PROFILE, "en")
        // The pro journal also keeps the transport event between them, and filtering by TRANSPORT
        // leaves only that row.
        assertEquals(listOf("Allow-list only", "Connection: Wi-Fi", "Free internet"), pro.map { it.title })
        assertEquals("МТС LTE", pro.first().detail)
        assertEquals(listOf("Подключение: Wi-Fi"), JournalStates.pro(EVENTS, EventType.TRANSPORT, PROFILE, "ru").map { it.title })
    }

    @Test fun statsFromSpans() {
        val from = NOW - 4000
        // Shares over all spans: open one quarter, restricted three quarters.
        assertEquals(mapOf(SimpleStateId.OPEN to 0.25f, SimpleStateId.RESTRICTED to 0.75f), StatsStates.shares(SPANS, PROFILE))
        // Start points are fractions of the 4000-long window, so restricted starting at 0.25 means
        // 1000 after from.
        assertEquals(listOf(SimpleStateId.OPEN to 0f, SimpleStateId.RESTRICTED to 0.25f),
            StatsStates.timeline(SPANS, from, NOW, PROFILE).map { it.state to it.from })
        val whitelist = StatsStates.lanes(SPANS, from, NOW).single { it.mode == NetworkMode.WHITELIST }
        assertEquals(0.75f, whitelist.share)
        // The allow-list lane holds one stretch, from 0.25 to the end of the window.
        assertEquals(listOf(0.25f to 1f), whitelist.spans)
        assertTrue(StatsStates.summary(SPANS, PROFILE, "ru")!!.startsWith("Ограниченный доступ — примерно 75 % времени"))
    }

    @Test fun modeNamesAndTexts() {
        // Without pro the simple name is used, and with pro the tier name.
        assertEquals("Ограниченный доступ", ModeVisuals.title(NetworkMode.WHITELIST, PROFILE, false, "ru"))
        assertEquals("Allow-list only", ModeVisuals.title(NetworkMode.WHITELIST, PROFILE, true, "en"))
        assertEquals("Mode: Allow-list only, 3 of 6", ModeVisuals.accessibilityLabel(NetworkMode.WHITELIST, PROFILE, true, "en"))
        assertEquals("Журнал, вкладка 3 из 5", UiTexts.tabSpoken(Tab.JOURNAL, "ru"))
        val pages = UiTexts.onboarding("en", notificationsAsked = true)
        // With notifications already asked there are three pages; only the first shows the legend,
        // and the last offers "Not now".
        assertEquals(listOf(true, false, false), pages.map { it.showLegend })
        assertEquals("Not now", pages.last().secondary)
    }
}
