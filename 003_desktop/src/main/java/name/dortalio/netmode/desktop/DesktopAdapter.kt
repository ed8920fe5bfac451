/*
 * Holds one network interface's snapshot and derives from its fields whether it carries traffic
 * and whether its name or driver looks like a VPN tunnel.
 */
package name.dortalio.netmode.desktop

data class DesktopAdapter(
  val name: String,
  val displayName: String,
  val up: Boolean,
  val loopback: Boolean,
  val addresses: List<String>,
  val isWireless: Boolean = false,
  val hardwarePort: String? = null,
) {
  val active: Boolean
    get() = up && !loopback && addresses.isNotEmpty()

  // Tunnel-style interface names or a known VPN driver in the display name.
  val vpn: Boolean
    get() = name.matches(VPN_NAME) || displayName.contains(VPN_DRIVER)

  companion object {
    // A digit or a separator must follow the prefix, so utun3 and wg-home match but tun and
    // tunnel0 do not.
    private val VPN_NAME = Regex("""^(?:utun|tun|tap|wg|ppp)(?:[0-9]+|[-_].+)$""", RegexOption.IGNORE_CASE)
    private val VPN_DRIVER = Regex("wireguard|wintun|tap-windows|openvpn", RegexOption.IGNORE_CASE)
  }
}
