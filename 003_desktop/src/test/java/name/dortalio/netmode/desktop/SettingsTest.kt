/*
 * Drives the Settings tab through the real window and checks each toggle or choice against the
 * repository's DesktopSettings and the saved store. It then tests LaunchAtLogin on Linux, macOS
 * and Windows with a temporary home and a fake registry command, and finally the tray notifier for
 * mode changes. The window test clicks in screen order: simple rows first, then sub-pages entered
 * and left with the back arrow, then expert mode, whose rows need scrolling. The notifier runs
 * directly against a fresh TrayState, and a collector started before it reports what reached the
 * tray.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package name.dortalio.netmode.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.ProbeSet
import name.dortalio.netmode.desktop.LaunchAtLogin.CommandResult
import name.dortalio.netmode.desktop.LaunchAtLogin.Platform
import name.dortalio.netmode.ui.components.Tab
import name.dortalio.netmode.ui.mode.UiTexts

/** The Settings tab in simple and expert form, launch at login per platform, and the mode-change notifier. */
class SettingsTest {
    @Test fun settingsChangeWhatTheyNameAndAreKept() = LocalWeb { _, _ -> 200 to ByteArray(0) }.use { web ->
        val root = Files.createTempDirectory("netmode")
        // The extra JSON gives the region an English title, which the English window shows instead
        // of the profile's own title.
        val repository = localRepository(siteProfile(""", "titleTexts": {"ru": "Тестовый край", "en": "Testland"}"""), web, root)
        val settings = { repository.state.value.settings }
        // Collects every value the window passes to its launch-at-login callback.
        val login = mutableListOf<Boolean>()
        window(repository, Tab.SETTINGS, { login += it }) {
            fun open(title: String) = onNodeWithText(title).performClick()
            // Expert rows can lie below the visible area, so each is scrolled to before the click.
            fun row(title: String) = onNodeWithText(title).performScrollTo().performClick()
            open("Light theme")
            open("Notify on mode change")
            open("Launch at login")
            assertEquals(listOf(true), login)
            // The region's title in the window's language, on the row and on its page.
            shows("Testland")
            open("Region")
            shows("Testland")
            open("←")
            open("About and privacy")
            shows(UiTexts.ABOUT_TEXT.resolve("en"))
            open("←")
            open("Expert mode")
            // The expert page: interval in English words, then its choices.
            shows("every 1 min")
            row("Check interval")
            open("every 15 min")
            shows("every 15 min")
            row("Recheck when the network changes")
            // The probe set reaches the check: far.test is only in the MAX set.
            repository.refresh()
            waitUntil(timeoutMillis = 15_000) { repository.state.value.verdict != null }
            row("Sites to check")
            shows("mid ✓")
            open("max")
            // The first refresh used the mid set and probed gov.test only. The max recheck adds
            // far.test, giving 2 results, with gov.test asked twice and far.test once.
            waitUntil(timeoutMillis = 15_000) { repository.state.value.verdict?.results?.size == 2 }
            assertEquals(mapOf("gov.test/" to 2, "far.test/" to 1), web.asked.groupingBy { it }.eachCount())
            assertEquals(DesktopSettings(true, true, true, ProbeSet.MAX, 15, false), settings())
            // Clear journal asks first, then deletes events.jsonl and checks.jsonl.
            assertTrue(Files.exists(root.resolve("events.jsonl")))
            row("Clear journal")
            // The first click opens the confirmation, and this one confirms it.
            open("Clear journal")
            waitUntil(timeoutMillis = 5_000) { repository.state.value.events.isEmpty() && !Files.exists(root.resolve("events.jsonl")) }
            assertFalse(Files.exists(root.resolve("checks.jsonl")))
            waitUntil(timeoutMillis = 5_000) { DesktopStore(root).load().settings == settings() }
        }
        repository.close()
    }

    @Test fun launchAtLoginWritesAndRemovesTheEntryOnEachPlatform() {
        val home = Files.createTempDirectory("home")
        val linux = LaunchAtLogin(Platform.LINUX, "/opt/Net Mode/100%/NetMode", home, home.resolve("xdg"))
        val entry = home.resolve("xdg/autostart/netmode.desktop")
        assertFalse(linux.isEnabled())
        assertTrue(linux.setEnabled(true))
        // The path is quoted because of its space, and its percent sign is doubled in the Exec
        // line.
        assertTrue("\nExec=\"/opt/Net Mode/100%%/NetMode\"\n" in Files.readString(entry))
        assertFalse(linux.setEnabled(false))
        assertFalse(Files.exists(entry))
        // Without XDG_CONFIG_HOME the entry goes to ~/.config.
        LaunchAtLogin(Platform.LINUX, "/opt/NetMode", home).setEnabled(true)
        assertTrue(Files.exists(home.resolve(".config/autostart/netmode.desktop")))
        val mac = LaunchAtLogin(Platform.MAC, "/Apps/A&B.app", home)
        val plist = home.resolve("Library/LaunchAgents/example.netmode.NetMode.plist")
        mac.setEnabled(true)
        // The ampersand is escaped as &amp; inside the XML plist.
        assertTrue("<string>/Apps/A&amp;B.app</string>" in Files.readString(plist))
        mac.setEnabled(false)
        assertFalse(Files.exists(plist))
        // Windows: reg.exe adds, queries and deletes the Run value.
        val calls = mutableListOf<List<String>>()
        var value = false
        // args[1] is the reg subcommand. query exits 0 and prints the value while it is set, and
        // exits 1 otherwise; add and delete succeed and set or clear the value.
        val windows = LaunchAtLogin(Platform.WINDOWS, "C:\\NetMode\\NetMode.exe", home, registry = { args ->
            calls += args
            when (args[1]) {
                "query" -> if (value) CommandResult(0, "\n    NetMode    REG_SZ    \"C:\\NetMode\\NetMode.exe\"\n") else CommandResult(1, "")
                else -> CommandResult(0, "").also { value = args[1] == "add" }
            }
        })
        assertTrue(windows.setEnabled(true))
        assertFalse(windows.setEnabled(false))
        assertFalse(windows.setEnabled(false))
        // There are seven calls for three setEnabled calls. The second disable finds no value, so
        // only one delete is issued.
        assertEquals(listOf("add", "query", "query", "delete", "query", "query", "query"), calls.map { it[1] })
        assertEquals("\"C:\\NetMode\\NetMode.exe\"", calls[0][calls[0].indexOf("/d") + 1])
        // Exit 1 from query reads as no value, while exit 5 throws.
        assertFailsWith<IllegalStateException> { LaunchAtLogin(Platform.WINDOWS, "a.exe", home, registry = { CommandResult(5, "denied") }).isEnabled() }
        // The startup task helper names who keeps it off.
        val task = LaunchAtLogin(Platform.WINDOWS, "a.exe", home, registry = { CommandResult(0, "DisabledByUser\n") }, startupTask = "NetModeStartup.exe")
        // With a startup task helper, DisabledByUser in its output makes enabling fail with this
        // message, while Enabled lets it succeed.
        assertEquals("Enable NetMode in Windows Settings > Apps > Startup", assertFailsWith<IllegalStateException> { task.setEnabled(true) }.message)
        assertTrue(LaunchAtLogin(Platform.WINDOWS, "a.exe", home, registry = { CommandResult(0, "Enabled") }, startupTask = "s.exe").setEnabled(true))
        // Not packaged: nothing to register.
        val loose = LaunchAtLogin(Platform.LINUX, null, home)
        // With no executable path the feature is unavailable, reads as off, and enabling fails its
        // argument check.
        assertFalse(loose.available || loose.isEnabled())
        assertFailsWith<IllegalArgumentException> { loose.setEnabled(true) }
    }

    @Test fun theNotifierHonoursNotifyOnModeChange() {
        val previous = mutableStateOf<NetworkMode?>(NetworkMode.OPEN)
        val on = DesktopStatus(NetworkMode.WHITELIST, settings = DesktopSettings(alertOnModeChange = true))
        assertNull(alert(true, previous, on.copy(settings = DesktopSettings())))
        // The change is recorded even when nobody is told, so it is not announced later.
        assertEquals(NetworkMode.WHITELIST, previous.value)
        assertNull(alert(true, previous, on))
        // Nothing is shown without tray support, yet previous still becomes OPEN, which is why the
        // next WHITELIST status is announced.
        assertNull(alert(false, previous, on.copy(mode = NetworkMode.OPEN)))
        // The title is the fixed NetMode and the message is the mode text passed to the notifier.
        assertEquals("NetMode" to "Whitelist", alert(true, previous, on)?.let { it.title to it.message })
    }

    /** What the tray is told when [status] arrives after [previous]; null if nothing within 300 ms. */
    private fun alert(traySupported: Boolean, previous: MutableState<NetworkMode?>, status: DesktopStatus): Notification? = runBlocking {
        val tray = TrayState()
        // Undispatched, so collection starts at once and is already waiting when run() sends the
        // notification.
        val got = async(start = CoroutineStart.UNDISPATCHED) { tray.notificationFlow.first() }
        TrayAlertOnModeChange(traySupported, tray, "Whitelist", previous, mutableStateOf(status), mutableStateOf(false), mutableStateOf<LinuxTray?>(null)).run()
        // The collector is cancelled either way, so runBlocking can return.
        withTimeoutOrNull(300) { got.await() }.also { got.cancel() }
    }
}
