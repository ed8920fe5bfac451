package name.dortalio.netmode.core.model

/**
 * Every field is nullable; band stays null for frequencies between the 5 and 6 GHz ranges.
 */
data class WifiDetails(
    val frequencyMhz: Int? = null,
    val standard: Int? = null,
    val linkSpeedMbps: Int? = null,
    val rssiDbm: Int? = null,
) {
    // Band label in GHz derived from the channel frequency, null when unknown.
    val band: String?
        get() = when (frequencyMhz) {
            in 2400..2500 -> "2.4"
            in 4900..5900 -> "5"
            in 5925..7125 -> "6"
            else -> null
        }
}
