/*
 * Drives the Diagnostics tab's My sites list through the real window against a LocalWeb that
 * answers every host but one. It checks each step in three places: the repository's settings, the
 * verdict's personal results, and the text on screen. Each added site is awaited until its probe
 * lands in the verdict before the next one is added, so the results keep the order of the list.
 * The last step loads a fresh DesktopStore from the same temporary root.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package name.dortalio.netmode.desktop

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import name.dortalio.netmode.core.model.ProbeOutcome
import name.dortalio.netmode.ui.components.Tab
import name.dortalio.netmode.ui.mode.HomeStates

/** My sites, as the Diagnostics tab opens them: add, refuse, probe, show, page, remove, keep. */
class PersonalSitesTest {
    /**
     * down.test gets null, so its connection is dropped and its probe cannot come out reachable.
     * Every other host answers 200 with an empty body.
     */
    @Test fun sitesAreAddedProbedShownPagedRemovedAndKept() = LocalWeb { host, _ -> if (host == "down.test") null else 200 to ByteArray(0) }.use { web ->
        val root = Files.createTempDirectory("netmode")
        val repository = localRepository(siteProfile(), web, root)
        val sites = { repository.state.value.settings.personalSites }
        window(repository, Tab.DIAGNOSTICS) {
            onNodeWithText("My sites").performClick()
            shows("No sites yet")
            // onNode expects exactly one match, so the address field must be the screen's only
            // editable text node.
            val field = onNode(hasSetTextAction())
            fun add(text: String) {
                // The field is cleared first, since performTextInput appends to whatever the field
                // already holds.
                field.performTextClearance()
                field.performTextInput(text)
                onNodeWithText("Add site").assertIsEnabled().performClick()
            }
            // A single word, another scheme, no host, a space: refused before the button.
            listOf("localhost", "ftp://files.test", "http://", "two words.test").forEach {
                field.performTextClearance()
                field.performTextInput(it)
                onNodeWithText("Add site").assertIsNotEnabled()
            }
            add("HTTP://Ok.Test/page")
            waitUntil(timeoutMillis = 15_000) { repository.state.value.verdict?.personalResults?.size == 1 }
            add("http://down.test")
            waitUntil(timeoutMillis = 15_000) { repository.state.value.verdict?.personalResults?.size == 2 }
            // The same address again is kept once.
            add("http://OK.test")
            assertEquals(listOf("ok.test" to "http://ok.test/", "down.test" to "http://down.test/"), sites().map { it.title to it.target })
            assertEquals(listOf("http://ok.test/", "http://down.test/"), repository.state.value.verdict!!.personalResults.map { it.spec.target })
            val down = repository.state.value.verdict!!.personalResults[1].outcome
            assertNotEquals(ProbeOutcome.REACHABLE, down)
            shows(HomeStates.failureTitle(ProbeOutcome.REACHABLE, "en"))
            shows(HomeStates.failureTitle(down, "en"))
            // Three to a page: the fourth site is on page 2, where it is removed.
            add("http://a.test")
            add("http://b.test")
            // Four sites at three per page make two pages, with b.test alone on page 2.
            shows("1 / 2")
            shows("b.test", present = false)
            onNodeWithText("→").performClick()
            shows("2 / 2")
            // b.test is the only site on page 2. Once it is gone, the three sites left fit on one
            // page and the pager disappears.
            onNodeWithText("Remove").performClick()
            assertEquals(listOf("ok.test", "down.test", "a.test"), sites().map { it.title })
            shows("a.test")
            shows("b.test", present = false)
            shows("1 / 2", present = false)
            // Saved to settings.properties and read back on the next start.
            waitUntil(timeoutMillis = 5_000) { DesktopStore(root).load().settings.personalSites == sites() }
        }
        repository.close()
    }
}
