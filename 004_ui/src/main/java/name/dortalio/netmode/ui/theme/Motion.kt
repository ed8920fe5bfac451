package name.dortalio.netmode.ui.theme

/**
 * Motion durations (milliseconds).
 */
object Motion {
    /**
     * Durations ascend FAST < NORMAL < SLOW: 120, 200, 320 ms.
     */
    const val FAST = 120
    const val NORMAL = 200
    const val SLOW = 320

    /** Duration of one full spinner rotation. */
    const val SPIN = 1200
}
