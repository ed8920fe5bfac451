/*
 * Works out which transport the machine's current connection uses (none, Wi-Fi, Ethernet, USB, VPN
 * or other) from a list of adapters, a selected local address and the OS name. routeAddress finds
 * that address by connecting a UDP socket and reading which local address the OS bound.
 * macHardwarePorts runs networksetup and parseMacHardwarePorts maps each device to its hardware
 * port label. resolve narrows the adapters to the single active one that owns the address, and
 * classify applies name rules that differ by OS.
 */
package name.dortalio.netmode.desktop

import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import name.dortalio.netmode.core.model.TransportState

object DesktopNetworkDetector {

    fun resolve(
        adapters: List<DesktopAdapter>,
        selectedAddress: String?,
        osName: String,
    ): TransportState {
        val active = adapters.filter { it.active }
        // An empty adapter list, or one with no active adapters, gives NONE before the address is
        // even looked at.
        if (active.isEmpty()) return TransportState.NONE

        // Exactly one active adapter must own the selected address; otherwise the transport is ambiguous.
        val selected = active.singleOrNull { selectedAddress != null && selectedAddress in it.addresses }
            ?: return TransportState.OTHER

        return classify(selected, osName)
    }

    /**
     * The VPN flag is checked before any OS rule, so a VPN adapter is VPN on every OS, and an
     * unrecognised OS name always gives OTHER.
     */
    private fun classify(adapter: DesktopAdapter, osName: String): TransportState {
        val name = adapter.name.lowercase()
        val display = adapter.displayName.lowercase()
        // A missing hardware port becomes an empty string, so a Mac adapter without one matches
        // nothing and is OTHER.
        val port = adapter.hardwarePort?.lowercase().orEmpty()
        return when {
            adapter.vpn -> TransportState.VPN
            osName.startsWith("Mac") -> when {
                "wi-fi" in port || "airport" in port -> TransportState.WIFI
                "ethernet" in port || "lan" in port -> TransportState.ETHERNET
                else -> TransportState.OTHER
            }
            osName.startsWith("Linux") -> when {
                // Rules are tried in order, so "wlan0" is WIFI, "usb0" is USB and "enp3s0" or
                // "eth0" is ETHERNET.
                adapter.isWireless || name.startsWith("wl") -> TransportState.WIFI
                name.startsWith("usb") -> TransportState.USB
                name.startsWith("eth") || name.startsWith("en") -> TransportState.ETHERNET
                else -> TransportState.OTHER
            }
            osName.startsWith("Windows") -> when {
                // Virtual and filter keywords are checked first, so "Hyper-V Virtual Ethernet
                // Adapter" gives OTHER rather than ETHERNET; Wi-Fi comes before Ethernet, so
                // "wlan" is not caught by the Ethernet "lan" keyword.
                confidentWindowsFilter(display) -> TransportState.OTHER
                confidentWindowsWifi(display) -> TransportState.WIFI
                confidentWindowsEthernet(display) -> TransportState.ETHERNET
                else -> TransportState.OTHER
            }
            else -> TransportState.OTHER
        }
    }

    private fun confidentWindowsFilter(display: String) =
        listOf("virtual", "hyper-v", "vmware", "virtualbox", "filter", "miniport")
            .any(display::contains)

    private fun confidentWindowsWifi(display: String) =
        listOf("wi-fi", "wireless", "802.11", "wlan").any(display::contains)

    private fun confidentWindowsEthernet(display: String) =
        listOf("ethernet", "gbe", "802.3", "lan", "i225", "i226").any(display::contains)

    /**
     * The 16-byte destination is tried only when the 4-byte one yields no address. The system
     * property `netmode.routeTarget` (an IP literal, e.g. an address of this machine) replaces both.
     */
    fun routeAddress(): String? = (
        System.getProperty("netmode.routeTarget")?.let { listOf(InetAddress.getByName(it).address) } ?: listOf(
            byteArrayOf(1, 1, 1, 1),
            byteArrayOf(0x26, 0x06, 0x47, 0x00, 0x47, 0x00, 0x00, 0x00, 0, 0, 0, 0, 0, 0, 0x11, 0x11),
        )
    ).firstNormalRoute()

    // Connecting a UDP socket sends nothing but makes the OS pick the local address of the default route.
    private fun List<ByteArray>.firstNormalRoute(): String? = firstNotNullOfOrNull { destination ->
        runCatching {
            // Any failure to open or connect, such as no route, is caught by runCatching and gives
            // null, which moves on to the next destination.
            DatagramSocket().use { socket ->
                socket.connect(InetAddress.getByAddress(destination), 443)
                // A wildcard or loopback local address means no real route, so it is dropped and
                // the next destination is tried.
                socket.localAddress?.takeIf {
                    !it.isAnyLocalAddress && !it.isLoopbackAddress
                }?.hostAddress
            }
        }.getOrNull()
    }

    fun macHardwarePorts(): Map<String, String> = runCatching {
        // Stderr is merged into stdout, so error text is read with the normal output.
        val process = ProcessBuilder("/usr/sbin/networksetup", "-listallhardwareports")
            .redirectErrorStream(true)
            .start()
        // Waits at most 3 seconds; on timeout the process is killed and an empty map is returned.
        if (!process.waitFor(3, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            emptyMap()
        } else {
            // A non-zero exit gives an empty map.
            if (process.exitValue() != 0) emptyMap()
            else parseMacHardwarePorts(process.inputStream.bufferedReader().use { it.readText() })
        }
    }.getOrDefault(emptyMap())

    fun parseMacHardwarePorts(output: String): Map<String, String> {
        val ports = mutableMapOf<String, String>()
        var currentPort: String? = null
        // Each "Device: " line maps to the most recent "Hardware Port: " label, so "Hardware Port:
        // Wi-Fi" followed by "Device: en0" gives en0 to Wi-Fi; a device line seen before any port
        // line is skipped, and a repeated device keeps the last label.
        output.lineSequence().forEach { line ->
            when {
                line.startsWith("Hardware Port: ") ->
                    currentPort = line.substringAfter(": ").trim()
                line.startsWith("Device: ") -> {
                    currentPort?.let { ports[line.substringAfter(": ").trim()] = it }
                }
            }
        }
        return ports
    }

}
