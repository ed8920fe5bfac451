/*
 * Gives wall-clock millis and local date-time text from one shared formatter, serialized by a
 * lock.
 */
package name.dortalio.netmode.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun currentTimeMillis(): Long = System.currentTimeMillis()

private val stampLock = Any()
private val stampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

fun formatLocalStamp(epochMillis: Long): String = synchronized(stampLock) {
    // Rereads the default zone on each call.
    stampFormat.timeZone = TimeZone.getDefault()
    stampFormat.format(Date(epochMillis))
}
