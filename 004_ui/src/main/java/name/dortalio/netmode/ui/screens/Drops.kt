package name.dortalio.netmode.ui.screens

/**
 * Drops() starts with every flag off. Four next() calls turn all of them on, and a fifth returns
 * null.
 */
data class Drops(
    val summary: Boolean = false,
    val checkLine: Boolean = false,
    val badge: Boolean = false,
    val strip: Boolean = false,
) {
    /** Turns on the first flag still off, in declaration order; null once all are on. */
    fun next(): Drops? = when {
        !summary -> copy(summary = true)
        !checkLine -> copy(checkLine = true)
        !badge -> copy(badge = true)
        !strip -> copy(strip = true)
        else -> null
    }
}
