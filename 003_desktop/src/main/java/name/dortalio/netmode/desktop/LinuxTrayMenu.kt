/*
 * Serves a fixed seven-item tray menu over the dbusmenu D-Bus interface, building every item's
 * properties afresh from the current state on each call. Layout and property queries read
 * entries(); clicks go through Event, which runs the action callback for enabled items. Other code
 * replaces state and calls nextRevision; GetLayout only reports the current revision.
 */
package name.dortalio.netmode.desktop

import java.util.concurrent.atomic.AtomicInteger
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

internal class LinuxTrayMenu(
    initial: LinuxTrayState,
    private val action: (LinuxTrayAction) -> Unit,
) : TrayProperties("com.canonical.dbusmenu"), TrayProtocol.Menu {
    /**
     * Read anew on every query, so a replaced state shows in the next reply; volatile so calls on
     * other threads see the latest value.
     */
    @Volatile
    var state: LinuxTrayState = initial
    /**
     * Starts at 1; nextRevision bumps it first, so its first call returns 2.
     */
    private val revision = AtomicInteger(1)

    fun nextRevision(): UInt32 =
        UInt32(revision.incrementAndGet().toLong())

    override fun getObjectPath(): String = "/Menu"

    override fun properties(): Map<String, Variant<*>> =
        mapOf(
            "Version" to Variant(UInt32(3L)),
            "TextDirection" to Variant("ltr"),
            "Status" to Variant("normal"),
            "IconThemePath" to Variant(emptyList<String>(), "as"),
        )

    // Item ids: 1 check, 2 open, 3 separator, 4 pro mode, 5 login, 6 separator, 7 exit.
    private fun entries(): Map<Int, Map<String, Variant<*>>> =
        state.run {
            // Any language other than "ru" gets the English labels.
            val ru = language == "ru"
            // Both separators share this map, which has no "enabled" key.
            val separator = mapOf("type" to Variant("separator"))
            // Insertion order keeps layout children in id order 1 to 7.
            linkedMapOf(
                1 to label(if (ru) "Проверить" else "Check"),
                2 to label(if (ru) "Открыть NetMode" else "Open NetMode"),
                3 to separator,
                4 to label(if (ru) "Режим для специалистов" else "Pro mode", checked = pro),
                5 to
                    label(
                        if (ru) "Запускать при входе" else "Launch at login",
                        enabled = loginAvailable,
                        checked = login,
                    ),
                6 to separator,
                7 to label(if (ru) "Выход" else "Exit"),
            )
        }

    private fun filter(
        props: Map<String, Variant<*>>,
        names: List<String>,
    ): Map<String, Variant<*>> =
        if (names.isEmpty()) {
            props
        } else {
            props.filterKeys { it in names }
        }

    /**
     * For parent 0 the root lists all seven items one level deep, or none when recursionDepth is
     * 0; any other known id returns that item alone, with no children.
     */
    override fun GetLayout(
        parentId: Int,
        recursionDepth: Int,
        propertyNames: List<String>,
    ): TrayProtocol.LayoutResult<
        UInt32,
        TrayProtocol.LayoutNode,
    > {
        val items = entries()
        val root =
            if (parentId == 0) {
                TrayProtocol.LayoutNode(
                    0,
                    filter(
                        mapOf("children-display" to Variant("submenu")),
                        propertyNames,
                    ),
                    if (recursionDepth == 0) {
                        emptyList()
                    } else {
                        items.map { (id, props) ->
                            Variant(
                                TrayProtocol.LayoutNode(
                                    id,
                                    filter(props, propertyNames),
                                    emptyList(),
                                ),
                            )
                        }
                    },
                )
            } else {
                // Ids outside 1 to 7 fail the D-Bus call.
                items[parentId]?.let {
                    TrayProtocol.LayoutNode(
                        parentId,
                        filter(it, propertyNames),
                        emptyList(),
                    )
                } ?: throw DBusExecutionException(
                    "Unknown menu item",
                )
            }
        // Reports the revision without bumping it.
        return TrayProtocol.LayoutResult(
            UInt32(revision.get().toLong()),
            root,
        )
    }

    /**
     * Empty ids selects every item; unknown ids are dropped; results follow menu order, so ids [7,
     * 1] give 1 then 7.
     */
    override fun GetGroupProperties(
        ids: List<Int>,
        propertyNames: List<String>,
    ): List<TrayProtocol.MenuProperties> =
        entries()
            .filterKeys { ids.isEmpty() || it in ids }
            .map { (id, props) ->
                TrayProtocol.MenuProperties(id, filter(props, propertyNames))
            }

    /**
     * Fails for an unknown id or an unset property, such as "toggle-state" on item 1.
     */
    override fun GetProperty(
        id: Int,
        name: String,
    ): Variant<*> =
        entries()[id]?.get(name)
            ?: throw DBusExecutionException("Unknown menu property")

    override fun Event(
        id: Int,
        eventId: String,
        data: Variant<*>,
        timestamp: UInt32,
    ) {
        // Only enabled items react to clicks.
        if (eventId != "clicked" || entries()[id]?.get("enabled")?.value != true) {
            return
        }
        when (id) {
            1 -> action(LinuxTrayAction.CHECK)
            2 -> action(LinuxTrayAction.OPEN)
            4 -> action(LinuxTrayAction.PRO)
            5 -> action(LinuxTrayAction.LOGIN)
            7 -> action(LinuxTrayAction.EXIT)
        }
    }

    override fun EventGroup(
        events: List<TrayProtocol.MenuEvent>,
    ): List<Int> {
        // Events are handled in list order.
        events.forEach { Event(it.id, it.event, it.data, it.timestamp) }
        // Ids not in the menu are returned as errors.
        return events.map { it.id }.filterNot { entries().containsKey(it) }
    }

    /**
     * False tells the client that the layout need not be fetched again.
     */
    override fun AboutToShow(id: Int): Boolean = false

    override fun AboutToShowGroup(
        ids: List<Int>,
    ): TrayProtocol.ShowResult<List<Int>, List<Int>> =
        TrayProtocol.ShowResult(
            emptyList(),
            ids.filter { it != 0 && !entries().containsKey(it) },
        )

    private fun label(
        text: String,
        enabled: Boolean = true,
        checked: Boolean? = null,
    ): Map<String, Variant<*>> =
        buildMap {
            put("label", Variant(text))
            put("enabled", Variant(enabled))
            put("visible", Variant(true))
            // Only toggles get a checkmark; checked true gives toggle-state 1, false gives 0.
            if (checked != null) {
                put("toggle-type", Variant("checkmark"))
                put("toggle-state", Variant(if (checked) 1 else 0))
            }
        }
}
