// Stand-in for the desktop panel that hosts the Linux tray and for the notification daemon.
// It owns org.kde.StatusNotifierWatcher and org.freedesktop.Notifications on the session bus
// named by DBUS_SESSION_BUS_ADDRESS, offers only the members NetMode calls, and prints one line
// per call ("registered <service>", "notify <summary> | <body>").
// Run: java -cp "003_desktop/target/lib/*" stubs/TrayHost.java
import java.util.List;
import java.util.Map;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusExecutionException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.interfaces.Properties;
import org.freedesktop.dbus.types.UInt32;
import org.freedesktop.dbus.types.Variant;

public class TrayHost {
    @DBusInterfaceName("org.kde.StatusNotifierWatcher")
    public interface Watcher extends DBusInterface {
        void RegisterStatusNotifierItem(String service);
    }

    @DBusInterfaceName("org.freedesktop.Notifications")
    public interface Notifications extends DBusInterface {
        UInt32 Notify(String appName, UInt32 replacesId, String appIcon, String summary, String body,
                List<String> actions, Map<String, Variant<?>> hints, int expireTimeout);
    }

    static class WatcherObject implements Watcher, Properties {
        public void RegisterStatusNotifierItem(String service) {
            System.out.println("registered " + service);
        }

        @SuppressWarnings("unchecked")
        public <A> A Get(String iface, String property) {
            Variant<?> value = GetAll(iface).get(property);
            if (value == null) throw new DBusExecutionException("Unknown property " + property);
            return (A) value.getValue();
        }

        public <A> void Set(String iface, String property, A value) {
            throw new DBusExecutionException("Read-only property " + property);
        }

        // This process is the host, so one is registered while it runs.
        public Map<String, Variant<?>> GetAll(String iface) {
            if (!iface.equals("org.kde.StatusNotifierWatcher")) throw new DBusExecutionException("Unknown interface " + iface);
            // This stub exposes only IsStatusNotifierHostRegistered, fixed at true; a real watcher
            // also has RegisteredStatusNotifierItems and ProtocolVersion and signals each
            // registration.
            return Map.of("IsStatusNotifierHostRegistered", new Variant<>(true));
        }

        public String getObjectPath() {
            return "/StatusNotifierWatcher";
        }
    }

    static class NotificationsObject implements Notifications {
        private int next = 1;

        public synchronized UInt32 Notify(String appName, UInt32 replacesId, String appIcon, String summary,
                String body, List<String> actions, Map<String, Variant<?>> hints, int expireTimeout) {
            System.out.println("notify " + summary + " | " + body);
            // replacesId is ignored and a new id is always returned, whereas a real server given a
            // nonzero replacesId updates that notification and returns the same id.
            return new UInt32(next++);
        }

        public String getObjectPath() {
            return "/org/freedesktop/Notifications";
        }
    }

    public static void main(String[] args) throws Exception {
        DBusConnection bus = DBusConnectionBuilder.forSessionBus().build();
        bus.exportObject("/StatusNotifierWatcher", new WatcherObject());
        bus.exportObject("/org/freedesktop/Notifications", new NotificationsObject());
        bus.requestBusName("org.kde.StatusNotifierWatcher");
        bus.requestBusName("org.freedesktop.Notifications");
        System.out.println("ready");
        Thread.currentThread().join();
    }
}
