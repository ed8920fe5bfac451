/*
 * Draws each shared component and sheet on its own, checks a text or spoken label it shows, and
 * makes one tap to prove that the matching callback fires. Every test passes lambdas that write
 * into got and asserts on got right after the tap. Within a test, each callback therefore writes a
 * value different from the one before it. The helpers render and shows and the fixtures such as
 * PROFILE, VERDICT and COLORS are shared with the other UI tests. Russian texts are expected
 * unless a locale of "en" is passed, and the file-wide opt-in admits the experimental Compose test
 * API used here.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package name.dortalio.netmode.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import name.dortalio.netmode.core.checks.DnsCheckState
import name.dortalio.netmode.core.measure.QualityController
import name.dortalio.netmode.core.measure.QualityPoint
import name.dortalio.netmode.core.measure.QualityRun
import name.dortalio.netmode.core.measure.QualityTarget
import name.dortalio.netmode.core.measure.SpeedPlan
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.ui.components.BottomBlock
import name.dortalio.netmode.ui.components.BottomSheet
import name.dortalio.netmode.ui.components.CheckButton
import name.dortalio.netmode.ui.components.ConnectionQualityPanel
import name.dortalio.netmode.ui.components.DnsStatusCard
import name.dortalio.netmode.ui.components.ModeArtwork
import name.dortalio.netmode.ui.components.ModeRing
import name.dortalio.netmode.ui.components.NavRail
import name.dortalio.netmode.ui.components.SNACKBAR_MS
import name.dortalio.netmode.ui.components.SnackbarHost
import name.dortalio.netmode.ui.components.SnackbarState
import name.dortalio.netmode.ui.components.SpeedMeasurement
import name.dortalio.netmode.ui.components.Tab
import name.dortalio.netmode.ui.components.TopBar
import name.dortalio.netmode.ui.icons.NetModeIcons
import name.dortalio.netmode.ui.mode.CategoryRows
import name.dortalio.netmode.ui.mode.DiagnosticsStates
import name.dortalio.netmode.ui.mode.UiTexts
import name.dortalio.netmode.ui.screens.CheckSnapshot
import name.dortalio.netmode.ui.screens.ChoiceList
import name.dortalio.netmode.ui.screens.NotificationsOff
import name.dortalio.netmode.ui.screens.ShareOption
import name.dortalio.netmode.ui.screens.ShareOptions
import name.dortalio.netmode.ui.screens.SiteList

/** The sheets and the shared components, each drawn once with one of its taps. */
class PartsTest {
    /**
     * Last value any callback wrote; each test gets a fresh instance with got at null, but got
     * carries over between the render calls inside one test.
     */
    private var got: Any? = null
    /**
     * Russian tab labels, and spoken tab names fixed to Russian, so NavRail and BottomBlock expose
     * descriptions such as "Журнал, вкладка 3 из 5".
     */
    private val tabs = UiTexts.tabLabels("ru")
    private val spoken = { tab: Tab -> UiTexts.tabSpoken(tab, "ru") }

    @Test fun checkSnapshotAndSiteList() {
        render(content = { CheckSnapshot(NetworkMode.WHITELIST, PROFILE, "ru", "Проверено в 12:00", CategoryRows.of(CATEGORIES, PROFILE, VERDICT, "ru"), COLORS) { got = it.id } }) {
            // The simple snapshot counts this mode as "2 из 4", while ModeRing with pro = true
            // counts the same mode as "3 of 6".
            shows("Проверено в 12:00"); shows("Режим: Ограниченный доступ, 2 из 4")
            // The category callback keeps only the row's id, so tapping the row spoken as foreign
            // and failed must leave "foreign".
            onNodeWithContentDescription("Зарубежные: нет").performClick()
            assertEquals("foreign", got)
        }
        // The same verdict drawn as a site list, with short tier names and yes/no answers.
        render(content = { SiteList(DiagnosticsStates.sites("local", VERDICT, "ru", false), COLORS) }) { shows("Белый: да"); shows("Нац: нет") }
    }

    @Test fun shareNotificationsAndChoices() = render(content = { Column {
        // The share callback receives the option's index, so the first and only option yields
        // "share0".
        ShareOptions(listOf(ShareOption(UiTexts.SHARE_IMAGE.resolve("ru"), UiTexts.SHARE_IMAGE_SUB.resolve("ru"), NetModeIcons.Share)), COLORS, { got = "share$it" })
        NotificationsOff("Уведомления выключены", "Открыть настройки", COLORS) { got = "settings" }
        // Index 0 is preselected, and the callback gets the tapped index rather than its text, so
        // "Россия" must give 1.
        ChoiceList(listOf("Авто", "Россия"), 0, COLORS, { got = it })
    } }) {
        // A substring match finds the option by its title even when the node's text holds more
        // than that.
        onNodeWithText("Картинка состояния", substring = true).performClick(); assertEquals("share0", got)
        onNodeWithText("Открыть настройки").performClick(); assertEquals("settings", got)
        onNodeWithText("Россия").performClick(); assertEquals(1, got)
    }

    @Test fun bottomSheetAndSnackbar() {
        render(content = { BottomSheet("Поделиться", COLORS, { got = "dismissed" }) { BasicText("внутри") } }) {
            shows("внутри")
            // A tap at (10, 10), in the top-left corner and away from the sheet's content, must
            // reach the dismiss callback.
            onRoot().performTouchInput { click(Offset(10f, 10f)) }
            assertEquals("dismissed", got)
        }
        // The state is created outside render so the block can call show on it and read shown
        // afterwards.
        val state = SnackbarState()
        render(content = { SnackbarHost(state, COLORS) }) {
            state.show(UiTexts.CLEARED.resolve("ru")); shows("Журнал очищен")
            // Moving the test clock 100 ms past SNACKBAR_MS and then waiting for idle lets the
            // timed hide run, after which shown must be null.
            mainClock.advanceTimeBy(SNACKBAR_MS + 100); waitForIdle()
            assertNull(state.shown)
        }
    }

    @Test fun connectionQualityExportsTheShownRun() {
        // This scope has its own Job and is cancelled after drawing, so the controller's
        // coroutines end with the test.
        val scope = CoroutineScope(Job())
        // The measuring function throws, so the panel can only show the run passed to show.
        val controller = QualityController(scope, { error("no network in tests") })
        val target = QualityTarget("Яндекс", "ya.ru")
        // Two points for one target, the second with a null value, which the panel reports as "1/2
        // successful".
        controller.show(QualityRun(NOW, "segments", 60, listOf(QualityPoint(target, 1000, 40), QualityPoint(target, 2000, null))))
        // The export callback receives the format and the text, joined into one string for the
        // check after render.
        render(content = { ConnectionQualityPanel(controller, SpeedPlan.DEFAULT, "ru", COLORS, {}) { format, text -> got = "$format $text" } }) {
            shows("тест завершён"); shows("1/2 successful")
            onNodeWithText("JSON").performClick()
        }
        scope.cancel()
        // The cast fails if no export happened; otherwise the string must start with the lowercase
        // format and contain the target's host.
        assertTrue((got as String).startsWith("json ") && "ya.ru" in got as String)
    }

    @Test fun dnsCardAndSpeedButton() {
        render(content = { DnsStatusCard(DnsCheckState(), "ru", COLORS) { got = "dns" } }) {
            shows("Автопроверка DNS"); onNodeWithText("Проверить").performClick(); assertEquals("dns", got)
        }
        render(content = { SpeedMeasurement("Замерить", false, COLORS, { got = "speed" }) }) {
            onNodeWithText("Замерить").performClick(); assertEquals("speed", got)
        }
    }

    @Test fun ringAndArtwork() {
        // With pro = true the English label counts the mode as "3 of 6", as
        // ModeVisuals.accessibilityLabel does in StatesTest.
        render(content = { ModeRing(NetworkMode.WHITELIST, PROFILE, COLORS, "en", pro = true) }) { shows("Mode: Allow-list only, 3 of 6") }
        render(content = { ModeArtwork(NetworkMode.WHITELIST, PROFILE, COLORS, "ru", 64.dp) }) {
            // Pixel (32, 32) lies inside the 64 dp artwork at any density of 1 or more, so its
            // colour there must differ from the background.
            assertNotEquals(COLORS.bg, onRoot().captureToImage().toPixelMap()[32, 32])
        }
        // FILTERED is spoken as "3 из 4", against "2 из 4" for WHITELIST in the snapshot above.
        render(content = { ModeArtwork(NetworkMode.FILTERED, PROFILE, COLORS, "ru", 64.dp) }) { shows("Режим: Внутренний интернет, 3 из 4") }
    }

    @Test fun topBarNavRailAndBottomBlock() {
        // Share and bell are found by their content descriptions, and their callbacks write
        // different values, so each assert proves its own tap.
        render(content = { TopBar("NetMode", COLORS, false, Color.Red, "Уведомления", "вкл" to "выкл", "Поделиться", { got = "bell" }, { got = "share" }) }) {
            onNodeWithContentDescription("Поделиться").performClick(); assertEquals("share", got)
            onNodeWithContentDescription("Уведомления").performClick(); assertEquals("bell", got)
        }
        render(content = { NavRail(Tab.HOME, tabs, spoken, "Проверить", "Проверяем…", false, COLORS, { got = it }, { got = "check" }) }) {
            // The spoken name comes from tabSpoken, with Journal as the third of five tabs, and
            // the callback must hand back the Tab itself.
            onNodeWithContentDescription("Журнал, вкладка 3 из 5").performClick(); assertEquals(Tab.JOURNAL, got)
            onNodeWithContentDescription("Проверить").performClick(); assertEquals("check", got)
        }
        // BottomBlock takes the check button as a slot, and the button's label doubles as its
        // content description.
        render(content = {
            BottomBlock(Tab.HOME, tabs, spoken, COLORS, { got = it }, { CheckButton("Проверить сейчас", "Проверяем…", false, COLORS, { got = "now" }) })
        }) {
            onNodeWithContentDescription("Статистика, вкладка 4 из 5").performClick(); assertEquals(Tab.STATS, got)
            onNodeWithContentDescription("Проверить сейчас").performClick(); assertEquals("now", got)
        }
    }
}
