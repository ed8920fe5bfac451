package name.dortalio.netmode.core.model

/** Active transport. */
enum class TransportState(val id: String) {
    NONE("none"),
    WIFI("wifi"),
    CELLULAR("cellular"),
    ETHERNET("ethernet"),
    BLUETOOTH("bluetooth"),
    USB("usb"),
    VPN("vpn"),
    /**
     * The semicolon closes the entry list; Kotlin requires it before the members that follow.
     */
    OTHER("other"), ;

    /** Ethernet and USB count as wired uplinks. */
    val isWired: Boolean get() = this == ETHERNET || this == USB

    companion object {
        /** Unknown or missing ids map to OTHER. */
        fun fromId(id: String?): TransportState =
            entries.firstOrNull { it.id == id } ?: OTHER

        /** Picks one transport when several are active, by precedence:
         *  - VPN always wins and hides everything underneath.
         *  - WIFI beats CELLULAR.
         *  - ETHERNET beats USB, and BLUETOOTH comes after USB. */
        fun resolve(
            vpn: Boolean = false,
            wifi: Boolean = false,
            cellular: Boolean = false,
            ethernet: Boolean = false,
            bluetooth: Boolean = false,
            usb: Boolean = false,
        ): TransportState = when {
            // Branch order is the precedence, so cellular also outranks ethernet, and with no flag
            // set the result is OTHER, never NONE.
            vpn -> VPN
            wifi -> WIFI
            cellular -> CELLULAR
            ethernet -> ETHERNET
            usb -> USB
            bluetooth -> BLUETOOTH
            else -> OTHER
        }
    }
}
