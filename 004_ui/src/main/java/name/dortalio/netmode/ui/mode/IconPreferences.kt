package name.dortalio.netmode.ui.mode

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Whether the whitelist mode uses the rotate icon; false unless provided.
 */
val LocalRotateWhitelistIcon: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }
