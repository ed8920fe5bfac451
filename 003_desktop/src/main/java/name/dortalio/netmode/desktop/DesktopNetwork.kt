/*
 * Takes a snapshot of the host's interfaces and classifies the current transport from it. read()
 * builds the adapters from NetworkInterface, adds Linux sysfs wireless flags, macOS hardware port
 * names and the route address from DesktopNetworkDetector, and turns any exception into an
 * unreadable snapshot. transport and signature are recomputed from the active adapters on every
 * access.
 */
package name.dortalio.netmode.desktop

import java.net.NetworkInterface
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import name.dortalio.netmode.core.model.TransportState

data class DesktopNetwork(
  val adapters: List<DesktopAdapter>,
  val readable: Boolean = true,
  val selectedAddress: String? = null,
  val osName: String = System.getProperty("os.name"),
) {
  private val active: List<DesktopAdapter>
    get() = adapters.filter { it.active }

  val transport: TransportState
    get() = when {
      // The order decides the result: an unreadable snapshot wins, then having no active adapter,
      // then any VPN adapter, so a VPN up beside Wi-Fi reports VPN.
      !readable -> TransportState.OTHER
      active.isEmpty() -> TransportState.NONE
      active.any { it.vpn } -> TransportState.VPN
      else -> DesktopNetworkDetector.resolve(active, selectedAddress, osName)
    }

  // Stable description of the active adapters and route, used to detect changes.
  val signature: String
    get() = if (!readable) "unavailable" else (
      active.sortedBy { it.name }.joinToString("|") { adapter ->
        "${adapter.name}:${adapter.addresses.sorted().joinToString(",")}"
      } + selectedAddress?.let { "|route:$it" }.orEmpty()
      )

  companion object {
    fun read(includeHardwarePorts: Boolean = true): DesktopNetwork = try {
      val osName = System.getProperty("os.name")
      // The hardware port lookup runs only on macOS and callers can skip it, so on any other
      // system hardwarePort stays null.
      val hardwarePorts = if (includeHardwarePorts && osName.startsWith("Mac")) {
        DesktopNetworkDetector.macHardwarePorts()
      } else {
        emptyMap()
      }
      DesktopNetwork(
        adapters = Collections.list(NetworkInterface.getNetworkInterfaces()).map { nic ->
          DesktopAdapter(
            name = nic.name,
            displayName = nic.displayName.orEmpty(),
            up = nic.isUp,
            loopback = nic.isLoopback,
            addresses = Collections.list(nic.inetAddresses)
              .filterNot { it.isLinkLocalAddress || it.isLoopbackAddress || it.isAnyLocalAddress }
              .map { it.hostAddress },
            // On Linux, wireless adapters expose a "wireless" directory in sysfs.
            isWireless = osName.startsWith("Linux") &&
              Files.isDirectory(Path.of("/sys/class/net", nic.name, "wireless")),
            hardwarePort = hardwarePorts[nic.name],
          )
        },
        selectedAddress = DesktopNetworkDetector.routeAddress(),
        osName = osName,
      )
    } catch (e: Exception) {
      // An unreadable snapshot reports OTHER as its transport and "unavailable" as its signature.
      DesktopNetwork(emptyList(), readable = false)
    }
  }
}
