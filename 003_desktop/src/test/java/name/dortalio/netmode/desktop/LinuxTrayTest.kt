/*
 * Runs LinuxTray against a private dbus-daemon started once per class. dbus-java is pointed at it
 * through a system property, and stubs/TrayHost.java runs as a child JVM that plays both tray
 * watcher and notification daemon, printing one line for each call it gets. Tests connect a tray,
 * read the host's lines to learn the bus name it registered, and use a separate client connection
 * to read properties, call menu and item methods and catch signals. Queues gather availability
 * reports, actions and signals. Each read polls with a timeout, so a missing event fails the test.
 * The watcher test restarts the shared host, and later tests use the host it leaves.
 */
package name.dortalio.netmode.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.TrayState
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import name.dortalio.netmode.core.model.NetworkMode
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

/** LinuxTray as the app connects it, on a private bus with stubs/TrayHost.java as tray host and notification daemon. */
class LinuxTrayTest {
    /** The stand-in, run as a child JVM; its stdout lines are the calls it got. */
    private class Host {
        val lines = LinkedBlockingQueue<String>()
        /**
         * Starts a single-file Java source. The class path comes from Surefire's property when
         * present, otherwise from this JVM's. The companion's bus address must be set before a
         * Host is built.
         */
        val process: Process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp",
            System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"), "../stubs/TrayHost.java",
        ).redirectError(ProcessBuilder.Redirect.INHERIT).apply { environment()["DBUS_SESSION_BUS_ADDRESS"] = address }.start()

        init {
            // A tray may register before "ready" is printed, so that line must not consume the others.
            val ready = CountDownLatch(1)
            // A daemon thread reads the host's output for its whole life without keeping the JVM
            // alive.
            thread(isDaemon = true) {
                process.inputStream.bufferedReader().forEachLine { if (it == "ready") ready.countDown() else lines.add(it) }
            }
            if (!ready.await(30, TimeUnit.SECONDS)) fail("host printed no ready")
        }

        /**
         * Lines that do not match the prefix are consumed and dropped. Each wait for a line lasts
         * up to 30 s.
         */
        fun next(prefix: String): String =
            generateSequence { lines.poll(30, TimeUnit.SECONDS) ?: fail("host printed no $prefix") }.first { it.startsWith(prefix) }

        /**
         * Waits for the process to exit, so it is gone before the call returns.
         */
        fun stop() = process.destroy().also { process.waitFor() }
    }

    companion object {
        private lateinit var daemon: Process
        private lateinit var address: String
        private lateinit var host: Host

        @JvmStatic @BeforeAll fun bus() {
            // With --print-address=1, the daemon writes its address to standard output, and the
            // first line read is that address.
            daemon = ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address=1").start()
            address = daemon.inputStream.bufferedReader().readLine()
            // dbus-java reads the property before the environment variable.
            System.setProperty("DBUS_SESSION_BUS_ADDRESS", address)
            host = Host()
        }

        @JvmStatic @AfterAll fun stop() {
            host.stop()
            daemon.destroy()
            System.clearProperty("DBUS_SESSION_BUS_ADDRESS")
        }
    }

    private val initial = LinuxTrayState(NetworkMode.OPEN, "NetMode: Open", pro = false, login = false, loginAvailable = true, language = "en")
    private val availability = LinkedBlockingQueue<Boolean>()
    private val actions = LinkedBlockingQueue<LinuxTrayAction>()
    private val signals = LinkedBlockingQueue<String>()
    /**
     * withShared(false) gives the test its own connection, separate from the one the tray opens.
     */
    private val client = DBusConnectionBuilder.forSessionBus().withShared(false).build()

    @AfterTest fun close() = client.close()

    /**
     * A null from connect fails the test here.
     */
    private fun connect() = requireNotNull(LinuxTray.connect(initial, availability::add, actions::add))

    /**
     * Waits up to 10 s per element.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(10, TimeUnit.SECONDS) ?: fail("nothing arrived")

    /** Connects while the host runs; returns the tray and the bus name it registered. */
    private fun registered(): Pair<LinuxTray, String> {
        val tray = connect()
        // The host prints "registered " followed by the bus name the tray used.
        val service = host.next("registered ").removePrefix("registered ")
        // The first availability report after registering must be true.
        assertEquals(true, availability.next())
        return tray to service
    }

    private fun itemProperties(service: String) =
        client.getRemoteObject(service, "/StatusNotifierItem", Properties::class.java).GetAll("org.kde.StatusNotifierItem")

    @Test fun registersAgainWhenTheWatcherRestartsAndFallsBackWithoutHost() {
        // Stops the host, so no watcher is on the bus when the tray connects.
        host.stop()
        // As the app connects it: the window opens when a shown tray goes away, never while none was shown.
        val shown = mutableStateOf(false)
        val opened = LinkedBlockingQueue<Boolean>()
        // The open callback records the value of `shown` at the moment it runs, so the test can
        // tell whether a window opened while the tray was shown.
        requireNotNull(connectLinuxTray(mutableStateOf(initial), { opened.add(shown.value) }, shown, mutableStateOf<(LinuxTrayAction) -> Unit>({ actions.add(it) }))).use { tray ->
            // No host: unavailable, so the app keeps its AWT tray.
            SwingUtilities.invokeAndWait {}
            assertFalse(shown.value || tray.available)
            host = Host()
            val service = host.next("registered ")
            await("the tray shown") { shown.value.takeIf { it } }
            host.stop()
            // The window opened while the tray still counted as shown, that is, when the shown
            // tray went away.
            assertEquals(true, opened.next())
            SwingUtilities.invokeAndWait {}
            assertFalse(shown.value)
            host = Host()
            // After the watcher restarts, the tray registers again under the same bus name.
            assertEquals(service, host.next("registered "))
            await("the tray shown again") { shown.value.takeIf { it } }
            // Showing the tray again opens no second window.
            assertTrue(tray.available && opened.isEmpty())
        }
    }

    @Test fun iconTooltipAndTitleFollowTheMode() {
        // Handlers are added before the tray connects, so no signal is missed.
        listOf(TrayProtocol.Item.NewIcon::class.java, TrayProtocol.Item.NewToolTip::class.java, TrayProtocol.Item.NewTitle::class.java)
            .forEach { type -> client.addSigHandler(type) { signals.add(type.simpleName) } }
        val (tray, service) = registered()
        val icons = tray.use {
            val before = itemProperties(service)
            // The tray writes icon files into this folder, one per distinct symbolic name across
            // all modes.
            val icons = Path.of(before.getValue("IconThemePath").value as String)
            // OPEN maps to level 5 here, and after the update BLACKOUT maps to level 0.
            assertEquals("netmode-level-5-symbolic", before.getValue("IconName").value)
            assertEquals(NetworkMode.entries.map(::symbolicIconName).distinct().size, icons.toFile().list()!!.size)
            it.update(initial.copy(mode = NetworkMode.BLACKOUT, tooltip = "NetMode: Blackout"))
            // The three signals may arrive in any order, so they are compared as a set.
            assertEquals(setOf("NewIcon", "NewToolTip", "NewTitle"), setOf(signals.next(), signals.next(), signals.next()))
            val after = itemProperties(service)
            assertEquals("netmode-level-0-symbolic", after.getValue("IconName").value)
            assertTrue(Files.exists(icons.resolve("netmode-level-0-symbolic.svg")))
            assertEquals("NetMode: Blackout", after.getValue("Title").value)
            // The tooltip struct arrives as an array; index 2 is its title field.
            assertEquals("NetMode: Blackout", (after.getValue("ToolTip").value as Array<*>)[2])
            // The folder path is returned out of `use`, so the test can check that closing the
            // tray deleted the folder.
            icons
        }
        assertFalse(Files.exists(icons))
    }

    @Test fun menuLayoutEventsAndUpdates() {
        client.addSigHandler(TrayProtocol.Menu.LayoutUpdated::class.java) { signals.add("LayoutUpdated ${it.revision}") }
        val (tray, service) = registered()
        val menu = client.getRemoteObject(service, "/Menu", TrayProtocol.Menu::class.java)
        // Each child is a variant wrapping the node struct as an array, with properties at index
        // 1. An item without a label is shown as "-", and a toggle adds its state.
        fun layout() = (menu.GetLayout(0, -1, emptyList()).layout.children).map { child ->
            @Suppress("UNCHECKED_CAST")
            val props = ((child.value as Array<*>)[1] as Map<String, Variant<*>>)
            (props["label"]?.value ?: "-").toString() + (props["toggle-state"]?.let { " ${it.value}" } ?: "")
        }
        tray.use {
            assertEquals(listOf("Check", "Open NetMode", "-", "Pro mode 0", "Launch at login 0", "-", "Exit"), layout())
            // Ids count from 1 along the menu, with separators taking 3 and 6, so these five ids
            // are the clickable items in order.
            listOf(1, 2, 4, 5, 7).forEach { id -> menu.Event(id, "clicked", Variant(""), UInt32(0)) }
            assertEquals(
                listOf(LinuxTrayAction.CHECK, LinuxTrayAction.OPEN, LinuxTrayAction.PRO, LinuxTrayAction.LOGIN, LinuxTrayAction.EXIT),
                List(5) { actions.next() },
            )
            it.update(initial.copy(pro = true))
            // A change to the menu state raises the layout revision by one.
            assertEquals("LayoutUpdated 2", signals.next())
            it.update(initial.copy(pro = true, login = true))
            assertEquals("LayoutUpdated 3", signals.next())
            assertEquals(listOf("Pro mode 1", "Launch at login 1"), layout().subList(3, 5))
        }
    }

    @Test fun clicksOnTheIcon() {
        val (tray, service) = registered()
        val item = client.getRemoteObject(service, "/StatusNotifierItem", TrayProtocol.Item::class.java)
        tray.use {
            // Activate and ContextMenu both give ACTIVATE, while SecondaryActivate gives OPEN.
            item.Activate(0, 0)
            item.SecondaryActivate(0, 0)
            item.ContextMenu(0, 0)
            assertEquals(listOf(LinuxTrayAction.ACTIVATE, LinuxTrayAction.OPEN, LinuxTrayAction.ACTIVATE), List(3) { actions.next() })
        }
    }

    @Test fun modeChangeSendsNotification() {
        registered().first.use { tray ->
            // The app's notifier, as netModeApplication runs it on each status change.
            val status = DesktopStatus(NetworkMode.BLACKOUT, settings = DesktopSettings(alertOnModeChange = true))
            runBlocking {
                TrayAlertOnModeChange(
                    true, TrayState(), "Blackout", mutableStateOf(NetworkMode.OPEN), mutableStateOf(status),
                    mutableStateOf(true), mutableStateOf(tray),
                ).run()
            }
            // The host's notify line must show the app name NetMode and the summary Blackout.
            assertEquals("notify NetMode | Blackout", host.next("notify "))
        }
    }
}
