package name.dortalio.netmode.core.probe

/**
 * Time in milliseconds that never goes backward. Injected as a port so the probe chain can run on
 * a controllable clock.
 */
fun interface MonotonicClock {
    /**
     * Each reading is no smaller than any earlier reading.
     */
    fun millis(): Long
}
