package name.dortalio.netmode.ui.screens

/**
 * The verdict line - what the measured bandwidth actually buys you.
 * Lower bounds are inclusive: 1 Mbps is "music and maps", 5 Mbps is "video";
 * 25 Mbps is still "video".
 */
internal enum class SpeedVerdict {
    MESSAGES,
    MUSIC_MAPS,
    VIDEO,
    FAST;

    companion object {
        fun of(mbps: Double): SpeedVerdict = when {
            mbps < 1.0 -> MESSAGES
            mbps < 5.0 -> MUSIC_MAPS
            // Inclusive upper bound: exactly 25.0 Mbps stays VIDEO; FAST starts only above it.
            mbps <= 25.0 -> VIDEO
            else -> FAST
        }
    }
}
