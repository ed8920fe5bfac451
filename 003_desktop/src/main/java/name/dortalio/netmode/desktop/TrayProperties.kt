/*
 * Base class for a read-only D-Bus Properties object serving one interface. Subclasses supply the
 * map, GetAll and Get read from it, and Set always throws.
 */
package name.dortalio.netmode.desktop

import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant

abstract class TrayProperties(private val interfaceName: String) : Properties {
    abstract fun properties(): Map<String, Variant<*>>
    @Suppress("Unused") override fun GetAll(name: String): Map<String, Variant<*>> {
        if (name != interfaceName) throw DBusExecutionException("Unknown interface")
        return properties()
    }
    @Suppress("UNCHECKED_CAST")
    override fun <A> Get(name: String, property: String): A =
        (GetAll(name)[property] ?: throw DBusExecutionException("Unknown property")).value as A
    override fun <A> Set(name: String, property: String, value: A) {
        throw DBusExecutionException("Read-only property")
    }
}
