/*
 * Publishes a tray icon on the Linux session D-Bus through the StatusNotifierItem protocol,
 * exporting an item object and a menu object and registering with the StatusNotifierWatcher.
 * connect copies the symbolic SVG icons into a fresh cache directory, opens a private bus
 * connection and builds the tray, cleaning up and returning null on failure. update pushes new
 * state into both exported objects and signals only what changed, while watcher ownership changes
 * trigger re-registration or mark the tray unavailable. Availability and action callbacks are
 * delivered through SwingUtilities.invokeLater, and close sets the closed flag, closes the bus and
 * deletes the icon directory.
 */
package name.dortalio.netmode.desktop

import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.ui.mode.ModeVisuals
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32

class LinuxTray private constructor(
    private val bus: DBusConnection,
    private val icons: Path,
    initial: LinuxTrayState,
    private val onAvailability: (Boolean) -> Unit,
    onAction: (LinuxTrayAction) -> Unit,
) : AutoCloseable {
    /**
     * Read by handlers on D-Bus threads and inside deferred Swing tasks, so once close sets it,
     * pending availability callbacks are dropped.
     */
    @Volatile private var closed = false
    /**
     * Holds the outcome of the latest registration attempt; notify does nothing while it is false.
     */
    @Volatile var available = false
        private set

    /**
     * Shared by item and menu so D-Bus method calls arriving on bus threads reach onAction on the
     * Swing event thread.
     */
    private val action = { trayAction: LinuxTrayAction ->
        SwingUtilities.invokeLater { onAction(trayAction) }
    }
    private val item = LinuxTrayItem(icons.toString(), initial, action)
    private val menu = LinuxTrayMenu(initial, action)
    /**
     * An empty new owner means the watcher left the bus, so the tray becomes unavailable; any new
     * owner, such as a restarted panel, gets the item registered again.
     */
    private val ownerChanged = { signal: DBus.NameOwnerChanged ->
        if (signal.name == "org.kde.StatusNotifierWatcher" && !closed) {
            val newOwner = signal.newOwner
            if (newOwner.isEmpty()) {
                available = false
                SwingUtilities.invokeLater { if (!closed) onAvailability(false) }
            } else {
                register()
            }
        }
    }

    /**
     * Both objects are exported and the handler installed before registering, so they are already
     * reachable when the watcher learns of the item.
     */
    init {
        bus.exportObject("/StatusNotifierItem", item)
        bus.exportObject("/Menu", menu)
        bus.addSigHandler(DBus.NameOwnerChanged::class.java, ownerChanged)
        register()
    }

    /**
     * Succeeds only when a StatusNotifierHost is registered with the watcher; any D-Bus error,
     * such as no watcher running, becomes false through getOrDefault, and onAvailability is queued
     * after every attempt.
     */
    private fun register() {
        val ok = runCatching {
            val properties = bus.getRemoteObject(
                "org.kde.StatusNotifierWatcher",
                "/StatusNotifierWatcher",
                Properties::class.java,
            )
            val registered = properties.Get<Boolean>(
                "org.kde.StatusNotifierWatcher",
                "IsStatusNotifierHostRegistered",
            )
            if (!registered) false else {
                bus.getRemoteObject(
                    "org.kde.StatusNotifierWatcher",
                    "/StatusNotifierWatcher",
                    TrayProtocol.Watcher::class.java,
                ).RegisterStatusNotifierItem(bus.uniqueName)
                true
            }
        }.getOrDefault(false)
        available = ok
        SwingUtilities.invokeLater { if (!closed) onAvailability(ok) }
    }

    /**
     * Diffs against the previous state: a mode change sends NewIcon, a tooltip change sends
     * NewToolTip and NewTitle, and any difference in the menu's state bumps the layout revision
     * with parent 0, the menu root.
     */
    fun update(state: LinuxTrayState) {
        if (closed) return
        val previous = item.state
        item.state = state
        if (previous.mode != state.mode) bus.sendMessage(TrayProtocol.Item.NewIcon("/StatusNotifierItem"))
        if (previous.tooltip != state.tooltip) {
            bus.sendMessage(TrayProtocol.Item.NewToolTip("/StatusNotifierItem"))
            bus.sendMessage(TrayProtocol.Item.NewTitle("/StatusNotifierItem"))
        }
        if (menu.state != state) {
            menu.state = state
            bus.sendMessage(TrayProtocol.Menu.LayoutUpdated("/Menu", menu.nextRevision(), 0))
        }
    }

    /**
     * Replaces id 0 asks the server for a new notification and expiry -1 leaves the timeout to it;
     * failures are swallowed.
     */
    fun notify(title: String) {
        if (closed || !available) return
        runCatching {
            bus.getRemoteObject(
                "org.freedesktop.Notifications",
                "/org/freedesktop/Notifications",
                TrayProtocol.Notifications::class.java,
            ).Notify("NetMode", UInt32(0), symbolicIconName(item.state.mode), "NetMode", title, emptyList(), emptyMap(), -1)
        }
    }

    /**
     * closed is set first so late handlers bail out; files are deleted before their directory,
     * which must be empty.
     */
    override fun close() {
        closed = true
        bus.close()
        Files.list(icons).use { paths -> paths.forEach(Files::deleteIfExists) }
        Files.deleteIfExists(icons)
    }

    companion object {
        fun connect(
            initial: LinuxTrayState,
            onAvailability: (Boolean) -> Unit,
            onAction: (LinuxTrayAction) -> Unit,
        ): LinuxTray? {
            if (!System.getProperty("os.name").startsWith("Linux")) return null
            var bus: DBusConnection? = null
            var icons: Path? = null
            return try {
                // A private, unshared connection, so closing it affects no other session-bus user
                // in the process.
                bus = DBusConnectionBuilder.forSessionBus().withShared(false).build()
                // Follows the XDG convention: XDG_CACHE_HOME when set and non-blank, otherwise
                // ~/.cache.
                val cacheRoot = System.getenv("XDG_CACHE_HOME")
                    ?.takeIf(String::isNotBlank)
                    ?: Path.of(System.getProperty("user.home"), ".cache").toString()
                val cache = Path.of(cacheRoot, "NetMode", "icons")
                Files.createDirectories(cache)
                // A fresh tray- directory per instance; its path becomes the item's IconThemePath.
                icons = Files.createTempDirectory(cache, "tray-")
                // distinct skips modes sharing one icon; a missing resource makes requireNotNull
                // throw into the catch.
                NetworkMode.entries.map(::symbolicIconName).distinct().forEach { name ->
                    requireNotNull(LinuxTray::class.java.getResourceAsStream("/icons/$name.svg"))
                        .use { input -> Files.copy(input, icons.resolve("$name.svg")) }
                }
                LinuxTray(bus!!, icons, initial, onAvailability, onAction)
            } catch (failure: Exception) {
                bus?.close()
                icons?.let { path ->
                    Files.list(path).use { paths -> paths.forEach(Files::deleteIfExists) }
                    Files.deleteIfExists(path)
                }
                System.err.println("NetMode: session tray unavailable (${failure.javaClass.simpleName}: ${failure.message})")
                null
            }
        }
    }
}

/**
 * Example: an icon named StatusWifiOn becomes WifiOn, then Wifi-On, giving
 * netmode-wifi-on-symbolic; Mobile5G gives mobile-5g.
 */
fun symbolicIconName(mode: NetworkMode): String =
    "netmode-" + ModeVisuals.statusIcon(mode).name.removePrefix("Status")
        .replace(Regex("([a-z])([A-Z0-9])"), "$1-$2").lowercase() + "-symbolic"
