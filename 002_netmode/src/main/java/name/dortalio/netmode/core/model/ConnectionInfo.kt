package name.dortalio.netmode.core.model

/**
 * Snapshot of the device's current carrier, plus — when active — the VPN tunnel riding on top.
 */
data class ConnectionInfo(
    /** Transport classifier. */
    val transport: TransportState,
    /** When a VPN is up, the physical transport it rides on. */
    val underlying: TransportState? = null,
    /** The owning package of the active VPN, when known. */
    val vpnPackage: String? = null,
    /** Cellular carrier details, when available. */
    val cellular: CellularInfo? = null,
    /** Wi-Fi details, when available. */
    val wifi: WifiDetails? = null,
    /** Link-property summary, when available. */
    val link: LinkDetails? = null,
) {
    /** Whether a VPN tunnel is currently up on any network. */
    val vpn: Boolean get() = transport == TransportState.VPN

    /**
     * The radio that actually carries traffic — the tunnel's underlying transport when a VPN is up
     * (falling back to [transport] when that is unknown), otherwise the direct transport.
     */
    val carrierTransport: TransportState get() = if (vpn) underlying ?: transport else transport

    /**
     * of() leaves underlying, vpnPackage and every detail null. Passing VPN still makes vpn true,
     * and carrierTransport then falls back to VPN itself, because no underlying transport is set.
     */
    companion object {
        /** A no-VPN snapshot of a plain transport. */
        fun of(transport: TransportState): ConnectionInfo = ConnectionInfo(transport)
    }
}
