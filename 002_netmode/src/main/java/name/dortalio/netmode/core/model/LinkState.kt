package name.dortalio.netmode.core.model

data class LinkState(
    val airplaneMode: Boolean = false,
    val wifiEnabled: Boolean? = null,
    val dataEnabled: Boolean? = null,
) {
    /** True only when both Wi-Fi and mobile data are known to be off. */
    val radiosOff: Boolean
        get() = wifiEnabled == false && dataEnabled == false

    companion object {
        /**
         * Airplane mode defaults to off while both radio states stay null, so radiosOff is false.
         */
        val UNKNOWN = LinkState()
    }
}
