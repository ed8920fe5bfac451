/*
 * Picks a monospace font once, on first access, by asking Skia's default font manager for each
 * candidate name in turn and falling back to the default family.
 */
package name.dortalio.netmode.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Typeface
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle

/**
 * Order sets preference, because the first name that resolves wins.
 */
private val CANDIDATES = listOf(
    "Cascadia Mono",
    "Consolas",
    "SF Mono",
    "Menlo",
    "Ubuntu Mono",
    "DejaVu Sans Mono",
    "Liberation Mono",
    "Noto Sans Mono",
    "Roboto Mono",
)

/** First installed monospace family from the candidate list; platform default otherwise. */
val MonoFamily: FontFamily by lazy {
    val manager = FontMgr.default
    // A lookup that throws or yields null moves on to the next name.
    CANDIDATES.firstNotNullOfOrNull { name ->
        runCatching { manager.matchFamilyStyle(name, FontStyle.NORMAL) }
            .getOrNull()
    }?.let { FontFamily(Typeface(it)) } ?: FontFamily.Default
}
