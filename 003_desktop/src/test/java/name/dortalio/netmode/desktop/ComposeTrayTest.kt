/*
 * Starts `trayer` as this display's system tray and runs a Compose application whose Tray menu is
 * built by trayMenu over a local repository. It then finds the AWT popup through SystemTray and
 * drives its items on the event thread. The test checks labels, enabled flags and check states,
 * then the effect of each action in order. Exit must end awaitApplication within 10 s.
 */
package name.dortalio.netmode.desktop

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.awaitApplication
import java.awt.CheckboxMenuItem
import java.awt.EventQueue
import java.awt.SystemTray
import java.awt.event.ActionEvent
import java.awt.event.ItemEvent
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

/** The AWT tray menu in a real Compose Tray, with `trayer` as this display's system tray. */
class ComposeTrayTest {
    /**
     * The local web handler answers every request with status 200 and an empty body.
     */
    @Test fun trayMenuRunsEachAction() = LocalWeb { _, _ -> 200 to ByteArray(0) }.use { web ->
        val trayer = ProcessBuilder("trayer").redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
        try {
            // Polls until trayer has started and AWT reports a system tray.
            await("a system tray") { SystemTray.isSupported().takeIf { it } }
            val repository = localRepository(siteProfile(), web)
            val login = LaunchAtLogin(LaunchAtLogin.Platform.LINUX, "/opt/netmode/bin/netmode", Files.createTempDirectory("nm-login"))
            var opened = 0
            val logins = mutableListOf<Boolean>()
            val app = thread {
                runBlocking {
                    awaitApplication {
                        val status = repository.state.collectAsState()
                        Tray(ColorPainter(Color.Green), tooltip = "NetMode") {
                            // The last three arguments are a false flag, a true flag and the text
                            // "Login failed"; the asserts show that text as a disabled menu item.
                            trayMenu("en", repository, { opened++ }, login, { logins += it }, this@awaitApplication, status,
                                remember { mutableStateOf(false) }, remember { mutableStateOf(true) }, remember { mutableStateOf("Login failed") })
                        }
                    }
                }
            }
            // Waits until the icon exists and its popup has items, since the menu is filled after
            // the icon appears.
            val menu = await("the tray icon") { SystemTray.getSystemTray().trayIcons.firstOrNull()?.popupMenu?.takeIf { it.itemCount > 0 } }
            // Separators carry the label "-" and are dropped. associateBy keeps insertion order,
            // so the keys follow the menu order.
            val items = (0 until menu.itemCount).map(menu::getItem).filter { it.label != "-" }.associateBy { it.label }
            assertEquals(listOf("Check", "Open NetMode", "Expert mode", "Launch at login", "Login failed", "Exit"), items.keys.toList())
            assertEquals(listOf(true, true, true, true, false, true), items.values.map { it.isEnabled })
            val pro = items.getValue("Expert mode") as CheckboxMenuItem
            // Both check boxes start unchecked.
            assertEquals(listOf(false, false), listOf(pro, items["Launch at login"]).map { (it as CheckboxMenuItem).state })
            // As a click does: a check box flips first, then its listeners hear of it.
            fun click(label: String) = EventQueue.invokeAndWait {
                val item = items.getValue(label)
                if (item is CheckboxMenuItem) {
                    item.state = !item.state
                    item.itemListeners.forEach { it.itemStateChanged(ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, label, ItemEvent.SELECTED)) }
                } else item.actionListeners.forEach { it.actionPerformed(ActionEvent(item, ActionEvent.ACTION_PERFORMED, label)) }
            }
            // Runs a check through the menu; the verdict then shows up in the repository state.
            click("Check")
            await("a verdict") { repository.state.value.verdict }
            click("Open NetMode")
            assertEquals(1, opened)
            click("Expert mode")
            // Waits until both the check box and the saved settings show pro mode.
            await("pro mode shown") { pro.state.takeIf { it && repository.state.value.settings.proMode } }
            click("Launch at login")
            // The login callback received exactly one call, with true.
            assertEquals(listOf(true), logins)
            click("Exit")
            // Waits up to 10 s for the application thread to end after Exit.
            app.join(10_000)
            assertFalse(app.isAlive, "awaitApplication still runs after Exit")
            repository.close()
        } finally {
            trayer.destroy()
            trayer.waitFor(5, TimeUnit.SECONDS)
        }
    }
}
