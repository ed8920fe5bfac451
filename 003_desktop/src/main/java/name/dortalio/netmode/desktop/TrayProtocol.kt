/*
 * Declares the D-Bus interfaces and struct types that dbus-java uses to export the Linux tray item
 * and its menu, and to call the tray watcher and the desktop notification service. Each struct
 * marks its field order with @Position, and dbus-java builds the wire signature from that order,
 * as the signature comments show. LayoutResult and ShowResult are Tuples, carrying methods that
 * return two values. Method and signal names are written exactly as the D-Bus member names,
 * because dbus-java uses the JVM names as they stand. @JvmSuppressWildcards keeps wildcards out of
 * the generic types in the Java signatures that dbus-java reads by reflection.
 */
package name.dortalio.netmode.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * The D-Bus interfaces of the Linux tray: the StatusNotifierItem and dbusmenu objects the app
 * exports, and the watcher and notification services it calls.
 */
@JvmSuppressWildcards
object TrayProtocol {
    /**
     * The annotation sets the D-Bus interface name, since it differs from the Kotlin name. The x
     * and y arguments are screen coordinates sent by the tray host.
     */
    @DBusInterfaceName("org.kde.StatusNotifierItem")
    interface Item : DBusInterface {
        fun Activate(x: Int, y: Int)
        fun SecondaryActivate(x: Int, y: Int)
        fun ContextMenu(x: Int, y: Int)
        fun Scroll(delta: Int, orientation: String)

        /**
         * These signals carry only the object path; the host reacts by reading the item's
         * properties again, as the icon test does after an update.
         */
        class NewIcon(path: String) : DBusSignal(path)
        class NewToolTip(path: String) : DBusSignal(path)
        class NewTitle(path: String) : DBusSignal(path)
    }

    @DBusInterfaceName("com.canonical.dbusmenu")
    interface Menu : DBusInterface {
        /**
         * A recursionDepth of -1 asks for the whole tree, and an empty propertyNames list asks for
         * all properties; the menu test calls it that way.
         */
        fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutResult<UInt32, LayoutNode>
        fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<MenuProperties>
        fun GetProperty(id: Int, name: String): Variant<*>
        /**
         * The host sends "clicked" with the item id here; the menu test expects each id to reach
         * the app as one action.
         */
        fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)
        fun EventGroup(events: List<MenuEvent>): List<Int>
        fun AboutToShow(id: Int): Boolean
        fun AboutToShowGroup(ids: List<Int>): ShowResult<List<Int>, List<Int>>

        /**
         * The revision grows with each menu change; the test sees 2 after the first update and 3
         * after the next.
         */
        class LayoutUpdated(path: String, val revision: UInt32, val parent: Int) : DBusSignal(path, revision, parent)
    }

    @DBusInterfaceName("org.kde.StatusNotifierWatcher")
    interface Watcher : DBusInterface {
        /**
         * Registers the item under the caller's bus name; the stub host prints "registered"
         * followed by that name.
         */
        fun RegisterStatusNotifierItem(service: String)
    }

    @DBusInterfaceName("org.freedesktop.Notifications")
    interface Notifications : DBusInterface {
        /**
         * Follows the freedesktop notification call; the returned number identifies the shown
         * notification.
         */
        fun Notify(
            appName: String,
            replacesId: UInt32,
            appIcon: String,
            summary: String,
            body: String,
            actions: List<String>,
            hints: Map<String, Variant<*>>,
            expireTimeout: Int,
        ): UInt32
    }

    /** (iiay): one icon image. */
    class Pixmap(
        @field:Position(0) val width: Int,
        @field:Position(1) val height: Int,
        @field:Position(2) val bytes: ByteArray,
    ) : Struct()

    /** (sa(iiay)ss): icon name, icon images, title, text. */
    class ToolTip(
        @field:Position(0) val iconName: String,
        @field:Position(1) val pixmaps: List<Pixmap>,
        @field:Position(2) val title: String,
        @field:Position(3) val text: String,
    ) : Struct()

    /** (ia{sv}av): a menu item with its children. */
    class LayoutNode(
        @field:Position(0) val id: Int,
        @field:Position(1) val properties: Map<String, Variant<*>>,
        @field:Position(2) val children: List<Variant<*>>,
    ) : Struct()

    /** (ia{sv}) */
    class MenuProperties(
        @field:Position(0) val id: Int,
        @field:Position(1) val properties: Map<String, Variant<*>>,
    ) : Struct()

    /** (isvu) */
    class MenuEvent(
        @field:Position(0) val id: Int,
        @field:Position(1) val event: String,
        @field:Position(2) val data: Variant<*>,
        @field:Position(3) val timestamp: UInt32,
    ) : Struct()

    /** GetLayout's two results: the layout revision and the root node. */
    class LayoutResult<A, B>(@field:Position(0) val revision: A, @field:Position(1) val layout: B) : Tuple()

    /** AboutToShowGroup's two results: ids to update and ids not found. */
    class ShowResult<A, B>(@field:Position(0) val updatesNeeded: A, @field:Position(1) val idErrors: B) : Tuple()
}
