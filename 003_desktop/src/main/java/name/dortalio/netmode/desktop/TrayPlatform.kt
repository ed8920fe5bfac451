/*
 * Classifies the host OS by a lowercase prefix match on the os.name system property.
 */
package name.dortalio.netmode.desktop

import java.util.Locale

enum class TrayPlatform {
    WINDOWS,
    MAC,
    OTHER,
    ;

    companion object {
        fun current(): TrayPlatform {
            // Locale.ROOT keeps the lowercasing independent of the default locale.
            val os = System.getProperty("os.name").lowercase(Locale.ROOT)
            return when {
                os.startsWith("windows") -> WINDOWS
                os.startsWith("mac") -> MAC
                else -> OTHER
            }
        }
    }
}
