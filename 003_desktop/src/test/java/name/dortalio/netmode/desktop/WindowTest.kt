@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package name.dortalio.netmode.desktop

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.region.CustomProbe

/** MainWindow as the app window holds it, over a repository whose checks go to a [LocalSite]; English texts. */
class WindowTest {
    private val site = LocalSite()
    private var net = lan()
    private val root = Files.createTempDirectory("nm-window")
    private val repo = repository(root, profile(site), { net })

    @AfterTest fun close() { repo.close(); site.close(); root.toFile().deleteRecursively() }

    private fun window(width: Int = 1000, height: Int = 760, check: ComposeUiTest.() -> Unit) = runDesktopComposeUiTest(width, height) {
        setContent { val status by repo.state.collectAsState(); MainWindow(repo, status, "en", false, true, null, {}) }
        check()
    }

    private fun ComposeUiTest.count(text: String) =
        onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true)).fetchSemanticsNodes().size
    private fun ComposeUiTest.shows(text: String) = waitUntil("shows $text", 10_000) { count(text) > 0 }
    private fun ComposeUiTest.gone(text: String) = waitUntil("no $text", 10_000) { count(text) == 0 }
    private fun ComposeUiTest.tap(text: String, scroll: Boolean = false) =
        onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction()).onFirst().apply { if (scroll) performScrollTo() }.performClick()
    private fun ComposeUiTest.tab(name: String) = onNode(hasContentDescription("$name, tab", substring = true)).performClick()
    private fun ComposeUiTest.checked(action: () -> Unit) {
        val hits = site.hits.get()
        action()
        waitUntil("a check", 10_000) { site.hits.get() >= hits + 14 && !repo.state.value.checking }
    }

    /** Runs checks on alternating networks (wired, none, ...): each one changes the mode, so each is journaled. */
    private fun journal(checks: Int) = repeat(checks) { i ->
        net = if (i % 2 == 0) lan() else DesktopNetwork(emptyList())
        val before = repo.state.value.verdict
        repo.refresh()
        await("check $i") { repo.state.value.takeIf { it.verdict !== before && !it.checking } }
        Unit
    }

    @Test fun homeShowsTheVerdictOfCheckNow() = window {
        shows("Could not check")
        checked { tap("Check now") }
        shows("Restricted access"); shows("Checked at"); shows("Foreign sites: no")
        assertEquals(NetworkMode.WHITELIST, repo.state.value.verdict?.mode)
    }

    @Test fun tabsRailCompactBarAndPanels() {
        window {
            checked { onNode(hasContentDescription("Check") and hasClickAction()).performClick() }
            tab("Diagnostics"); shows("Why “Restricted access”")
            tap("Tech checks"); shows("Technical checks")
            tap("←"); gone("Technical checks")
            tap("Tech checks"); tab("Journal"); gone("Technical checks"); shows("Restricted access, ")
            tab("Statistics"); shows("Week")
            tab("Settings"); tap("About and privacy"); shows("bypasses nothing")
            tap("←"); shows("Light theme")
            tab("Home"); shows("What works now")
        }
        window(480, 900) {
            checked { onNode(hasContentDescription("Check now") and hasClickAction()).performClick() }
            tab("Journal"); onNode(hasContentDescription("Journal, tab", substring = true)).assertIsSelected()
            shows("Restricted access, ")
        }
    }

    @Test fun homeSimpleAndProWithCategorySites() = window {
        checked { tap("Check now") }
        tap("Local sites: yes"); shows("Site w1: yes"); shows("1 / 2")
        assertEquals(0, count("Site w11"))
        tap("→"); shows("Site w11: yes"); shows("Site n: no"); gone("Site w1: ")
        tap("←"); shows("What works now")
        repo.updateSettings { it.copy(proMode = true) }
        shows("Allow-list only"); shows("Tiers · level 2 of 5"); shows("TCP refused · 2")
        tap("Foreign sites: no"); shows("Site f: no · TCP refused")
        tap("←"); tap("Tech checks", scroll = true); shows("Technical checks")
    }

    @Test fun diagnosticsSimpleAndPro() = window {
        checked { tap("Check now") }
        tab("Diagnostics")
        shows("Why “Restricted access”"); shows("Foreign sites do not open"); shows("Connection"); shows("Wired")
        tap("My sites"); shows("Add site"); gone("Why “Restricted access”")
        tab("Diagnostics"); repo.updateSettings { it.copy(proMode = true) }
        shows("Allow-list only: 13 of 15 sites respond")
        tap("Allow-list only"); tap("National segment"); shows("Site w1"); shows("Site n")
        tap("TCP refused · 2"); gone("Site w1"); shows("Site n")
        tap("TCP refused · 2"); shows("Site w1")
        tap("Tech checks", scroll = true); shows("Technical checks")
    }

    @Test fun journalSimpleAndProOpenTheirChecks() {
        journal(6)
        // Only the newest check probes a personal site, so its row, alike to the older ones, opens a check of its own.
        repo.updateSettings { it.copy(personalSites = listOf(CustomProbe("mine", "Mine", "http://127.0.0.1:${site.port}/", ""))) }
        journal(1)
        window {
            tab("Journal"); shows("1 of 2")
            tap("Older →"); shows("2 of 2"); tap("← Newer"); shows("1 of 2")
            val rows = onAllNodes(hasContentDescription("Restricted access, ", substring = true))
            rows.onFirst().performClick()
            shows("← Journal"); shows("Site g: reachable"); shows("My sites")
            tap("← Journal"); rows[1].performClick()
            shows("Site g: reachable"); gone("My sites")
            tap("← Journal"); shows("1 of 2")
            repo.updateSettings { it.copy(proMode = true) }
            shows("1 / 3"); shows("Connection: Wired.")
            tap("→"); shows("2 / 3")
            tap("Mode"); shows("1 / 2"); gone("Connection: Wired.")
            onAllNodes(hasContentDescription("Allow-list only. ", substring = true)).onFirst().performClick()
            shows("← Journal"); shows("Site w9: reachable")
        }
    }

    @Test fun statisticsDayAndWeek() {
        journal(3)
        window {
            tab("Statistics"); shows("Restricted access — about")
            tap("Week"); onNode(hasText("Week")).assertIsSelected()
            repo.updateSettings { it.copy(proMode = true) }
            shows("Tiers"); shows("Allow-list only "); shows("Connections")
            onNode(hasText("Week")).assertIsSelected()
            tap("Day"); onNode(hasText("Day")).assertIsSelected()
        }
    }
}
