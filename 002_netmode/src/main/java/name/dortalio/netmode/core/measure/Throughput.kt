/*
 * Converts bytes over milliseconds to megabits per second, and time of zero or less yields 0.
 */
package name.dortalio.netmode.core.measure

data class Throughput(val bytes: Long, val millis: Long) {
    val mbps: Double get() = if (millis <= 0) 0.0 else (bytes * 8.0) / millis / 1000.0
}
