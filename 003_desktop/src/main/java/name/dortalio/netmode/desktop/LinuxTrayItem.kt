/*
 * Serves the StatusNotifierItem object at /StatusNotifierItem: click methods forward to the action
 * callback, and properties() builds the property map from the state that LinuxTray replaces on
 * update.
 */
package name.dortalio.netmode.desktop

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

class LinuxTrayItem(
    private val iconPath: String,
    initial: LinuxTrayState,
    private val action: (LinuxTrayAction) -> Unit,
) : TrayProperties("org.kde.StatusNotifierItem"), TrayProtocol.Item {
    /**
     * Volatile because update writes it while D-Bus threads read it for property requests.
     */
    @Volatile var state = initial

    override fun getObjectPath(): String = "/StatusNotifierItem"

    /**
     * Primary click and context-menu request both send ACTIVATE, secondary click sends OPEN, and
     * scrolling is ignored.
     */
    override fun Activate(x: Int, y: Int) = action(LinuxTrayAction.ACTIVATE)
    override fun SecondaryActivate(x: Int, y: Int) = action(LinuxTrayAction.OPEN)
    override fun ContextMenu(x: Int, y: Int) = action(LinuxTrayAction.ACTIVATE)
    override fun Scroll(delta: Int, orientation: String) = Unit

    /**
     * state is read once so every property comes from the same snapshot; the empty pixmap list
     * carries an explicit a(iiay) signature since D-Bus cannot infer one from no elements.
     */
    override fun properties(): Map<String, Variant<*>> {
        val current = state
        val iconName = symbolicIconName(current.mode)
        return mapOf(
            "Category" to Variant("ApplicationStatus"),
            "Id" to Variant("NetMode"),
            "Title" to Variant(current.tooltip),
            "Status" to Variant("Active"),
            "WindowId" to Variant(UInt32(0)),
            "IconName" to Variant(iconName),
            "IconThemePath" to Variant(iconPath),
            "IconPixmap" to Variant(emptyList<Any>(), "a(iiay)"),
            "OverlayIconName" to Variant(""),
            "AttentionIconName" to Variant(""),
            "ToolTip" to Variant(TrayProtocol.ToolTip(iconName, emptyList(), current.tooltip, "")),
            "ItemIsMenu" to Variant(false),
            "Menu" to Variant(DBusPath("/Menu")),
        )
    }
}
